/*
 * Stand-in for the database access library's tenant info: a small replacement written for this
 * build, since the maker's library is not served by any registry.
 */
package com.syratec.db.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Five9TenantInfo {
	private Long five9domainid;
}
