// Stand-in for the Realm Java SDK (io.realm.annotations): a RealmResults field filled with the
// objects whose field (value) links to this one.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LinkingObjects {

    String value();
}
