/*
 * Working replacement for xUtils 2 (com.lidroid.xutils), written from the app's calls:
 * @ViewInject(R.id.x) on a field asks ViewUtils.inject to put the view with that id into it.
 */
package com.lidroid.xutils.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {

	/** The id of the view to bind. */
	int value();
}
