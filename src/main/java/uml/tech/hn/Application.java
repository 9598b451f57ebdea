package uml.tech.hn;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The start. The active Spring profile picks the runner: none or "his" RunnerHis, "mysql"
 * RunnerMysql, "check" RunnerWorkCheck.
 */
@SpringBootApplication
@MapperScan("uml.tech.hn.mapper")
public class Application {
    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
