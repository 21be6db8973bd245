// Stand-in for the platform SDK's mark of a deprecated API.
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
}
