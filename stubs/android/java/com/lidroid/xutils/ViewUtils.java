/*
 * Working replacement for xUtils 2 (com.lidroid.xutils), written from the app's calls:
 * inject(...) looks up, by reflection, the @ViewInject fields and @OnClick methods of the holder
 * (its class and the app's superclasses) and binds them to the views of the given content.
 * A field gets the view with its id (static fields too); the view must be of the field's type.
 * Each view named by @OnClick gets a click listener that calls the method with the view.
 * Ids missing from the content are skipped.
 */
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

	private ViewUtils() {
	}

	/** Binds an activity's fields and methods to its content view. */
	public static void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	/** Binds a holder (a fragment, a view holder...) to the views under root. */
	public static void inject(Object handler, View root) {
		for (Class<?> type = handler.getClass(); type != null && !isFramework(type); type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				ViewInject viewInject = field.getAnnotation(ViewInject.class);
				if (viewInject == null) {
					continue;
				}
				View view = root.findViewById(viewInject.value());
				if (view == null) {
					continue;
				}
				try {
					field.setAccessible(true);
					field.set(handler, view);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
			for (Method method : type.getDeclaredMethods()) {
				OnClick onClick = method.getAnnotation(OnClick.class);
				if (onClick == null) {
					continue;
				}
				method.setAccessible(true);
				for (int id : onClick.value()) {
					View view = root.findViewById(id);
					if (view != null) {
						view.setOnClickListener(new MethodClickListener(handler, method));
					}
				}
			}
		}
	}

	private static boolean isFramework(Class<?> type) {
		String name = type.getName();
		return name.startsWith("android.") || name.startsWith("java.") || name.startsWith("javax.");
	}

	/** Calls the @OnClick method with the clicked view. */
	private static final class MethodClickListener implements View.OnClickListener {
		private final Object handler;
		private final Method method;

		MethodClickListener(Object handler, Method method) {
			this.handler = handler;
			this.method = method;
		}

		@Override
		public void onClick(View v) {
			try {
				method.invoke(handler, v);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw new RuntimeException(cause);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
