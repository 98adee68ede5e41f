/*
 * Runtime-retained field annotation with three flags: InStream and InMongo default to true, and
 * MustVerify defaults to false.
 */
package com.belmeza.baseobjects;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)  
@Target(ElementType.FIELD)  
public @interface Transport {
	public boolean InStream() default true;
	public boolean InMongo() default true;
	public boolean MustVerify() default false;
}
