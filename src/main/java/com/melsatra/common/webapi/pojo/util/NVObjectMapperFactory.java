/*
 * Shares one Jackson ObjectMapper that ignores JSON properties the POJOs lack, so extra server
 * fields don't break parsing.
 */
package com.melsatra.common.webapi.pojo.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class NVObjectMapperFactory {
	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static ObjectMapper getObjectMapper() {
		return mapper;
	}
}
