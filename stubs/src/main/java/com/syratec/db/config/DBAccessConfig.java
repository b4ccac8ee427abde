/*
 * Stand-in for the database access library's Spring configuration: a small replacement written
 * for this build, since the maker's library is not served by any registry. One database, the
 * application's DataSource, holds the main and the customer tables.
 */
package com.syratec.db.config;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.scc.SccTenantInfoManager;
import com.syratec.db.util.DBConnType;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Configuration
public class DBAccessConfig {

	@Bean(name = "sccDBAccessService")
	public IDBAccessService sccDBAccessService(DataSource dataSource) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		TransactionTemplate transactionTemplate = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
		IDBAccessService service = new IDBAccessService() {
			@Override
			public F9JdbcDao getSccMainDao(long tenantId, DBConnType connType) {
				return new F9JdbcDao(jdbcTemplate, transactionTemplate);
			}

			@Override
			public F9JdbcDao getSccCustomerDao(long tenantId, DBConnType connType) {
				return new F9JdbcDao(jdbcTemplate, transactionTemplate);
			}
		};
		SccTenantInfoManager.getInstance().setDBAccessService(service);
		return service;
	}
}
