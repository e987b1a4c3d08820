package com.garbero.android.session;

import java.io.Serializable;

/**
 * A test cycle of the application, as the server lists it; id -1 stands for none.
 */
public class TestCycle implements Serializable {
	private static final long serialVersionUID = 1L;

	public final int id;
	public final String name;

	public TestCycle(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
