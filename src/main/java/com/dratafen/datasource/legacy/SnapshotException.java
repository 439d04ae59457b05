/*
 * A checked snapshot error that carries a scene. Constructors given a SnapshotDataInput take
 * getCurrentScene(32) from it, and the others store a placeholder text.
 */
package com.dratafen.datasource.legacy;

public class SnapshotException extends Exception {
	private String scene;
	
	public SnapshotException(String s) {
		super(s);
		scene = "Failure scene unavailable";
	}
	
	public SnapshotException(SnapshotDataInput input, String s) {
		super(s);
		scene = input.getCurrentScene(32);
	}	

	/**
	 * Keeps only the message of e, not e itself as the cause, unlike the overload that also takes
	 * an input.
	 */
	public SnapshotException(Exception e) {
		super(e.getMessage());
		scene = "Failure scene unavailable";
	}

	public SnapshotException(SnapshotDataInput input, Exception e) {
		super(e);
		scene = input.getCurrentScene(32);
	}

	public String getScene() {
		return scene;
	}
}
