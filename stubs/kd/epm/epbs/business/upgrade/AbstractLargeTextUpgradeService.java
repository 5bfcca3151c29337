/*
 * Stand-in for the large-text upgrade service of the platform's EPM base module (kd.epm.epbs):
 * the file list names, one a line, the SQL scripts (classpath resources) that it runs on the
 * in-process store; a line starting with # is a comment.
 */
package kd.epm.epbs.business.upgrade;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.RunScript;

import kd.bos.db.impl.H2Store;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.ThrowableHelper;

public abstract class AbstractLargeTextUpgradeService implements IUpgrade {

    public abstract String getFileListPath();

    public abstract ClassLoader getClassLoader();

    @Override
    public EpbsOperationResult excute() {
        try {
            List<String> files = new ArrayList<>(8);
            try (BufferedReader reader = open(getFileListPath())) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        files.add(line.trim());
                    }
                }
            }
            try (Connection conn = H2Store.getConnection()) {
                for (String file : files) {
                    try (Reader script = open(file)) {
                        RunScript.execute(conn, script);
                    }
                }
            }
            return new EpbsOperationResult();
        } catch (Exception e) {
            return new EpbsOperationResult(false, ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    private BufferedReader open(String path) {
        InputStream in = getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new IllegalArgumentException("resource not found: " + path);
        }
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
}
