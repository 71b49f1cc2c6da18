// Stand-in for the Firebase Realtime Database API (com.google.firebase.database.IgnoreExtraProperties):
// stored keys that a model class has no field or setter for are skipped silently instead of being
// logged as a warning when the class is read from a snapshot.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
