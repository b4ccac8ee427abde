/*
 * Stand-in for the database access library's tenant info manager: a small replacement written for
 * this build, since the maker's library is not served by any registry. It reads the tenant's
 * domain id from the stand-in's table tenant_info.
 */
package com.syratec.db.scc;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.model.Five9TenantInfo;
import com.syratec.db.util.DBConnType;

public final class SccTenantInfoManager {

	private static final SccTenantInfoManager INSTANCE = new SccTenantInfoManager();

	private volatile IDBAccessService dbAccessService;

	private SccTenantInfoManager() {
	}

	public static SccTenantInfoManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Called by DBAccessConfig once the access service exists.
	 */
	public void setDBAccessService(IDBAccessService dbAccessService) {
		this.dbAccessService = dbAccessService;
	}

	/**
	 * @return the tenant's info, or null for an unknown tenant
	 */
	public Five9TenantInfo getTenantInfo(Long tenantId) {
		try (F9JdbcDao dao = dbAccessService.getSccMainDao(tenantId, DBConnType.READ_CONN)) {
			return dao.queryForObject("SELECT domain_id FROM tenant_info WHERE tenant_id = ?",
					new Object[] {tenantId}, (rs, unused) -> new Five9TenantInfo(rs.getLong("domain_id")));
		}
	}
}
