package tr.com.belmebex.attip.testing;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.UUID;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

import tr.com.belmebex.attip.config.Config;

/** Test helpers shared by the three parts; paths are from the project root (the tests' working directory). */
public final class Attip {

    private Attip() {
    }

    /**
     * Runs SQL scripts of stubs/sql, whose statements end in "//", through the DataSource that
     * AttipIdempotence looks up.
     */
    public static void load(String... scripts) throws Exception {
        DataSource ds = (DataSource) new InitialContext().lookup(Config.getInstance().getProperty("datasource"));
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement()) {
            for (String script : scripts) {
                // DELIMITER lines are client commands, not SQL, so they are blanked before
                // splitting.
                String text = Files.readString(Path.of(script)).replaceAll("(?m)^DELIMITER .*$", "");
                // A statement ends where "//" closes a line. The blank piece after the last one is
                // skipped.
                for (String statement : text.split("(?m)//\\s*$")) {
                    if (!statement.isBlank()) {
                        st.execute(statement);
                    }
                }
            }
        }
    }

    /** A value no earlier run has used. */
    public static String unique(String prefix) {
        // A random UUID keeps rows from earlier runs in the same database from matching.
        return prefix + "-" + UUID.randomUUID();
    }

    /**
     * stubs/sample-header.xml with the given header elements (name, value, name, value...) set;
     * a null value removes the element.
     */
    public static XmlObject header(String... namesAndValues) throws Exception {
        XmlObject header = XmlObject.Factory.parse(new File("stubs/sample-header.xml"));
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // The first element of that name anywhere in the sample is changed. A name the sample
            // lacks fails on [0].
            XmlObject element = header.selectPath("declare namespace ct='http://www.caldetra.com.tr/aTTIP/common/commonType/1.0'"
                    + " .//ct:" + namesAndValues[i])[0];
            try (XmlCursor cursor = element.newCursor()) {
                if (namesAndValues[i + 1] == null) {
                    cursor.removeXml();
                } else {
                    cursor.setTextValue(namesAndValues[i + 1]);
                }
            }
        }
        return header;
    }
}
