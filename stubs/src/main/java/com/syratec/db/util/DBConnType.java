/*
 * Stand-in for the database access library's connection type: a small replacement written for
 * this build, since the maker's library is not served by any registry.
 */
package com.syratec.db.util;

/**
 * Kind of connection a DAO is asked for.
 */
public enum DBConnType {
	READ_CONN,
	WRITE_CONN
}
