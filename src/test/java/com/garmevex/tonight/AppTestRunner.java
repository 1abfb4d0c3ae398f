/*
 * Makes every test end with AppDriver.closeAll, run before Robolectric's own teardown.
 */
package com.garmevex.tonight;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * Robolectric's runner, closing the screens that a test left open when it ends (AppDriver.closeAll,
 * in the test's sandbox), as leaving the app would, so that none of their work reaches the next test.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		try {
			// AppDriver is found by name through the test method's class loader, because that is
			// the copy of the class, with its static state, that the test itself used.
			bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(AppDriver.class.getName())
					.getMethod("closeAll").invoke(null);
		} catch (ReflectiveOperationException e) {
			// closeAll must exist as a public static method with no parameters; otherwise the run
			// fails here.
			throw new IllegalStateException(e);
		}
		// Robolectric's teardown runs only after the screens have been closed.
		super.afterTest(method, bootstrappedMethod);
	}
}
