/*
 * Validates any bean against its constraint annotations using one Hibernate Validator built when
 * the class loads. valid logs each violation's property path and rejected value, and returns false
 * if there is any violation. Fail-fast mode stops at the first failed constraint, so at most one
 * violation is logged per call.
 */
package uml.tech.hn.util;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.HibernateValidatorConfiguration;

public class ValidatorUtil<T> {
    static  Log log =  LogFactory.get();
    private static Validator validator = Validation.byProvider(HibernateValidator.class)
            .configure()
            .failFast(true)
            .buildValidatorFactory().getValidator();


    public static <T> boolean valid(T t) {
        Set<ConstraintViolation<T>> constraintViolations = validator.validate(t);
        constraintViolations.iterator().forEachRemaining((c) -> log.info("失败参数:" + c.getPropertyPath() + "=" + c.getInvalidValue()));
        if (constraintViolations.size() > 0) {
            return false;
        }
        return true;
    }
}
