// Stand-in for the platform's message channels (chat app, e-mail, text, message center): nothing
// leaves this machine; each message is written to the table t_msg_outbox of the in-process
// database, where it can be read back.
package kd.bos.servicehelper.message;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collection;

import kd.bos.db.impl.H2Store;

public final class MessageOutbox {

    private static final String CREATE = "create table if not exists t_msg_outbox (fid bigint primary key,"
            + " fchannel varchar(30), fsenderid bigint, freceivers clob, ftitle varchar(500), fcontent clob,"
            + " furl varchar(1000), fcreatetime timestamp)";

    private static final String INSERT = "insert into t_msg_outbox (fid, fchannel, fsenderid, freceivers, ftitle,"
            + " fcontent, furl, fcreatetime) values (?, ?, ?, ?, ?, ?, ?, ?)";

    private MessageOutbox() {
    }

    public static long write(String channel, Long senderId, Collection<?> receivers, String title, String content,
            String url) {
        long id = H2Store.genLongId();
        H2Store.execute(con -> {
            try (Statement st = con.createStatement()) {
                st.execute(CREATE);
            }
            try (PreparedStatement ps = con.prepareStatement(INSERT)) {
                ps.setLong(1, id);
                ps.setString(2, channel);
                if (senderId == null) {
                    ps.setNull(3, java.sql.Types.BIGINT);
                } else {
                    ps.setLong(3, senderId);
                }
                ps.setString(4, receivers == null ? null : receivers.toString());
                ps.setString(5, title);
                ps.setString(6, content);
                ps.setString(7, url);
                ps.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
                ps.executeUpdate();
            }
            return null;
        });
        return id;
    }
}
