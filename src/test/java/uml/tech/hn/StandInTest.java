package uml.tech.hn;

import cn.hutool.json.JSONObject;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.context.ActiveProfiles;

import stubs.ProvincePlatform;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * The program as Spring joins it, under a profile that starts no runner, against the stand-ins of
 * stubs/services.sh; the platform stand-in and a GreenMail SMTP server run in the test JVM.
 */
@SpringBootTest(properties = "hn.url.province=http://127.0.0.1:" + StandInTest.PLATFORM_PORT + "/{}?accessID={}&accessPwd={}")
@ActiveProfiles("test")
public abstract class StandInTest {
    public static final int PLATFORM_PORT = 18090;
    protected static final GreenMail MAIL = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    static {
        MAIL.start();
        try {
            ProvincePlatform.start(PLATFORM_PORT, "hn-access", "hn-secret");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** farm, bigdata and the HBase stand-in's hbase database, by qualified table names */
    protected final JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/hbase?user=hn&password=hn"));

    @Autowired
    protected AutowireCapableBeanFactory beans;

    @Autowired
    protected StringRedisTemplateExt redis;

    @BeforeEach
    void clearReceived() throws Exception {
        ProvincePlatform.ACCEPTED.clear();
        MAIL.purgeEmailFromAllMailboxes();
    }

    /** Deletes the device's rows of both HBase stand-in tables. */
    protected void clearHbase(String did) {
        db.update("delete from hbase.`farm_work#work` where rowKey like ?", did + "\\_%");
        db.update("delete from hbase.`farm_can#can` where rowKey like ?", did + "\\_%");
    }

    /** Writes an HBase row: table, row key, then qualifier and value pairs. */
    protected void hbaseRow(String table, String rowKey, String... qualifierValues) {
        StringBuilder columns = new StringBuilder("rowKey");
        Object[] values = new Object[qualifierValues.length / 2 + 1];
        values[0] = rowKey;
        for (int i = 0; i < qualifierValues.length; i += 2) {
            columns.append(",`").append(qualifierValues[i]).append('`');
            values[i / 2 + 1] = qualifierValues[i + 1];
        }
        db.update("replace into hbase.`" + table + "` (" + columns + ") values (?" + ",?".repeat(values.length - 1) + ")", values);
    }

    protected List<JSONObject> accepted(String did) {
        return ProvincePlatform.ACCEPTED.stream().filter(job -> did.equals(job.getStr("VMEID"))).collect(Collectors.toList());
    }

    /** Texts of the received mails with this subject. */
    protected List<String> mails(String subject) throws Exception {
        List<String> texts = new ArrayList<>();
        for (MimeMessage message : MAIL.getReceivedMessages()) {
            if (subject.equals(message.getSubject())) {
                texts.add(((Multipart) message.getContent()).getBodyPart(0).getContent().toString());
            }
        }
        return texts;
    }
}
