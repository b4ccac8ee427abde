/*
 * Stand-in for the database access library's service interface: a small replacement written for
 * this build, since the maker's library is not served by any registry.
 */
package com.syratec.db.interfaces;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;

/**
 * Gives DAOs over the main and the customer tables.
 */
public interface IDBAccessService {

	F9JdbcDao getSccMainDao(long tenantId, DBConnType connType);

	F9JdbcDao getSccCustomerDao(long tenantId, DBConnType connType);
}
