/*
 * Defines short three-letter string codes as public constants, one per named service.
 */
package com.syratec.foundation.discovery.info;

public class SccDiscoveryConstants {
	public static final String INTSVC_NAME = "SIS";
	public static final String SFGWSVC_NAME = "SGS";
	public static final String NLPSVC_NAME = "SNS";
	public static final String RESVC_NAME = "SRS";
	public static final String LECSVC_NAME = "LEC";
	public static final String TSMSVC_NAME = "TSM";
	public static final String OESSVC_NAME = "SES";

}
