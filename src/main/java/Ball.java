// This class represents a ball as it travels through 3D space.
public final class Ball {
	private int x0; // Initial x
	private int y0; // Initial y
	private int z0; // Initial z
	private int vxCoeff; // Slope of x over time
	private int vy; // Slope of y over time
	private int vz; // Initial upward speed on z
	private int spin; // Current spin of ball
	/**
	 * Positive counts down on each table contact, zero means no hit set, negative means the ball
	 * bounced too many times.
	 */
	private int hitCountdown; // Hit state: zero until set, counted down on each table contact
	private int direction; // Which way the ball is traveling
	private int time; // Time since we last reset
	/**
	 * Any non-zero value ends the rally; its sign says which side wins the point.
	 */
	private int outcome; // Outcome of the point, signed by direction; zero while in play
	private int drag; // Current acceleration on x, derived from spin

	public final int getX() {
		return computeX(time);
	}

	private int computeX(int t) {
		// Positions are kept in 1/128 units, so the final shift gives table coordinates; x follows
		// a quadratic from drag.
		return x0 + (vxCoeff + (drag * t >> 1)) * t >> 7;
	}

	public final int getY() {
		return computeY(time);
	}

	private int computeY(int t) {
		return -(y0 + vy * t) >> 7;
	}

	public final int getHeight() {
		return computeHeight(time);
	}

	private int computeHeight(int t) {
		// A ball with no velocity stays at its starting height instead of falling.
		return vxCoeff == 0 && vy == 0 ? z0 >> 7 : z0 + (vz - (25 * t >> 1)) * t >> 7;
	}

	private void setSpin(int s) {
		spin = s;
		drag = -spin;
	}

	/* recalculate params */
	private void moveBall(int x, int y, int z, int dvy, int v_z, int sp) {
		// Table contact while no hit is pending
		if (hitCountdown == 0 && y * direction < 0) {
			outcome -= direction;
			if (GameState.message == 0) {
				GameState.message = 7;
			}
		}
		if (Math.abs(spin) < 3) {
			reset(x, y, z, vxCoeff >> 2, vy + dvy >> 7, v_z >> 7, sp);
		} else {
			reset(x, y, z, 0, vy + dvy >> 7, v_z >> 7, sp);
		}
	}

	public final void reset(int x, int y, int z, int vx, int v_y, int v_z, int sp) {
		vxCoeff = vx << 2;
		vy = v_y << 7;
		vz = v_z << 7;
		// Each reset keeps about one third of the old spin (341/1024) and adds the new spin.
		setSpin((spin * 341 >> 10) + sp);
		x0 = x << 7;
		y0 = y << 7;
		z0 = z << 7;
		time = 0;
	}

	private void bounceOff(int x, int y) {
		hitCountdown--;
		// The rebound loses about 20% (205/1024) of the forward speed and turns about 80% (205/256)
		// of the falling speed upward.
		int dvy = -vy * 205 >> 10;
		int v_z = (25 * time - vz) * 205 >> 8;
		moveBall(x, y, 0, dvy, v_z, 0);
	}

	public final void serve(boolean player) {
		if (!player) {
			// 162560 is 1270 << 7, so serves begin 1270 units from the centre on the server's
			// side.
			y0 = 162560;
			z0 = 75 * 256;
			direction = 1;
		} else {
			y0 = -162560;
			z0 = 75 * 256;
			direction = -1;
		}
		x0 = 0;
		vxCoeff = 0;
		vy = 0;
		vz = 0;
		spin = 0;
		drag = 0;
		hitCountdown = 0;
		outcome = 0;
	}

	public final int getDirection() {
		return direction;
	}

	public final void setX(int x) {
		x0 = x << 7;
	}

	public final void setCountdown(int val) {
		if (hitCountdown == 0) {
			hitCountdown = val;
		} else if (hitCountdown > 0) {
			outcome = direction;
			if (GameState.message == 0) {
				GameState.message = 7;
			}
		} else if (hitCountdown < 0) {
			outcome -= direction;
			if (GameState.message == 0) {
				GameState.message = 2;
			}
		}
		// Every hit reverses the ball's travel direction, whichever outcome was recorded.
		direction *= -1;
	}

	public final int getCountdown() {
		return hitCountdown;
	}

	private void checkNet() {
		// Near the net line, heights between 130 and 150 clip the net and carry on; lower heights
		// hit the net and lose the point.
		if (computeHeight(timeToNet()) < 150) {
			if (computeHeight(timeToNet()) > 130) {
				reset(computeX(timeToNet()), 0, computeHeight(timeToNet()), vxCoeff >> 4, vy >> 9, Math.abs(vy >> 9), 0);
			} else {
				if (GameState.message == 0) {
					GameState.message = 6;
				}
				outcome -= direction;
				reset(computeX(timeToNet()), 0, computeHeight(timeToNet()), vxCoeff >> 8, -vy >> 6, 0, 0);
			}
		}
	}

	public final int computeTimeTo(int yval) {
		// A ball with no y speed never arrives, so a large sentinel time is returned.
		return vy != 0 ? -(y0 + (yval << 7)) / vy : 100000;
	}

	private int timeToNet() {
		return computeTimeTo(0);
	}

	public final int getSpin() {
		return spin;
	}

	public final void update() {
		// Each update moves time forward five steps; the net check allows a window of five steps
		// so it is not skipped.
		time += 5;

		// Check to see whether the ball intersects with the table
		if (getHeight() <= 0 && Math.abs(getX()) < 762 && Math.abs(getY()) < 1370) {
			bounceOff(getX(), -getY());
		}

		if (Math.abs(time - timeToNet()) < 5 && vy != 0) {
			checkNet();
		}

		// Settle the point once the rally has ended
		if (outcome == 0) {
			if (hitCountdown < 0) {
				outcome = direction;
				if (GameState.message == 0) {
					GameState.message = 2;
				}
			} else if (getHeight() < -300) {
				if (hitCountdown > 0) {
					outcome -= direction;
					if (GameState.message == 0) {
						GameState.message = 1;
					}
				} else if (hitCountdown == 0) {
					outcome = direction;
					if (GameState.message == 0) {
						GameState.message = 2;
					}
				}
			}
		}
	}

	public final int getTime() {
		return time;
	}

	public final int getOutcome() {
		return outcome;
	}
}
