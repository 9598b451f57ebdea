package uml.tech.bigdata.sdkmail;

import cn.hutool.extra.mail.MailUtil;

import java.io.File;

/**
 * Stand-in for the mail SDK, handed on to hutool's MailUtil; the account is in mail.setting
 * (an SMTP server on 127.0.0.1).
 */
public class MailSdk {
    public String sendMail(String tos, String subject, String content, boolean isHtml, File... files) {
        return MailUtil.send(tos, subject, content, isHtml, files);
    }
}
