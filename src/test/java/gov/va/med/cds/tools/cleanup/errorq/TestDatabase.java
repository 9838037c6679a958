/*
 * Gives each test a JdbcTemplate over an in-memory HSQLDB database named by the caller, loaded
 * from two SQL scripts before it is returned.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/** An in-memory HSQLDB in Oracle mode holding the shipped LOGGER schema and the stand-in clinical tables. */
final class TestDatabase {

    static String url(String name) {
        // sql.syntax_ora=true makes HSQLDB accept Oracle syntax, and distinct names keep the
        // databases of different tests apart.
        return "jdbc:hsqldb:mem:" + name + ";sql.syntax_ora=true";
    }

    static JdbcTemplate create(String name) {
        DriverManagerDataSource dataSource = new DriverManagerDataSource(url(name), "SA", "");
        // Runs logger-schema.sql from the classpath first, then stubs/clinical-tables.sql from the
        // file system, which resolves against the working directory.
        new ResourceDatabasePopulator(new ClassPathResource("logger-schema.sql"),
                new FileSystemResource("stubs/clinical-tables.sql")).execute(dataSource);
        return new JdbcTemplate(dataSource);
    }

    private TestDatabase() {
    }
}
