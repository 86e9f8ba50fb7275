/*
 * Working replacement for xUtils 2 (com.lidroid.xutils), written from the app's calls:
 * @OnClick({R.id.a, R.id.b}) on a method taking the clicked View makes ViewUtils.inject call it
 * when one of those views is clicked.
 */
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnClick {

	/** The ids of the views whose clicks call the method. */
	int[] value();
}
