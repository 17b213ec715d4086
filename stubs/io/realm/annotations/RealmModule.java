// Stand-in for the Realm Java SDK (io.realm.annotations): a module naming the model classes of a
// Realm file; RealmConfiguration.Builder.modules reads its classes.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {

    boolean library() default false;

    Class<?>[] classes() default {};
}
