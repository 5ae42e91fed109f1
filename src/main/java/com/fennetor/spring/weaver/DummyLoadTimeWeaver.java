/*
 * Implements Spring's LoadTimeWeaver without weaving: added transformers are discarded and both
 * class loader accessors return null.
 */
package com.fennetor.spring.weaver;

import java.lang.instrument.ClassFileTransformer;

import org.springframework.instrument.classloading.LoadTimeWeaver;

public class DummyLoadTimeWeaver implements LoadTimeWeaver {

	/**
	 * The transformer is not stored, so it never changes any class bytes.
	 */
	public void addTransformer(ClassFileTransformer classFileTransformer) {
	}

	public ClassLoader getInstrumentableClassLoader() {
		return null;
	}

	@Override
	public ClassLoader getThrowawayClassLoader() {
		return null;

	}

}
