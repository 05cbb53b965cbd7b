/*
 * Field annotation kept at runtime, so reflection can read its single string value.
 */
package org.meltero.cloud.grpc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface GRPCClient {

    // No default is declared, so every use must supply this string.
    String value();

}
