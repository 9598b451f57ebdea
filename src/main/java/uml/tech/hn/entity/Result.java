package uml.tech.hn.entity;

import lombok.Data;

/**
 * The provincial platform's answer; resultCode "0" means accepted.
 */
@Data
public class Result {
    private String resultCode;
}
