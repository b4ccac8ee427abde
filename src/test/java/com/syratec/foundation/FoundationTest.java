package com.syratec.foundation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Base of the tests that run in the one shared Spring Boot context.
 */
@SpringBootTest(classes = TestApplication.class)
public abstract class FoundationTest {

	@Autowired
	protected JdbcTemplate jdbc;
}
