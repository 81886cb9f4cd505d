/** A bat's position on the table, in the millimetres that Ball uses. */
public final class Bat {
	/**
	 * GameState moves the bats by writing these package-private fields directly.
	 */
	int x;
	int y;

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}
}
