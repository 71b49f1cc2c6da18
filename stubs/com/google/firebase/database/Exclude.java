// Stand-in for the Firebase Realtime Database API (com.google.firebase.database.Exclude): a field,
// getter or setter marked with it takes no part in writing or reading model objects.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}
