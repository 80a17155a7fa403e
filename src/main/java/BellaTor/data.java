/*
 * Holds one puzzle board in a single array of twice the cell count. The first half holds the
 * placed slots, all starting empty at -1. The second half holds every piece in shuffled order,
 * each coded as its home slot times m_rot plus a random rotation. iscomplete is true only when
 * every placed slot holds its own piece with rotation zero.
 */
package BellaTor;

import java.util.Random;

final class data {
	//=========================================================================================
	private int m_cells;
	private int m_rot;
	private int[] m_frame;
	//-----------------------------------------------------------------------------------------
	data(int cells, int rot) {
		m_frame = new int[cells * 2];
		int[] work = new int[cells];

		m_cells = cells;
		m_rot = rot;
		
		Random rand = new Random();
		for (int n = 0; n < cells; n++) {
			work[n] = n * m_rot;
			m_frame[n] = -1;
		}
		for (int n = 0; n < cells; n++) {
			// The >>>1 clears the sign bit so that both remainders are non-negative. Picking from
			// the shrinking front of work and then moving its last entry into the used hole draws
			// each piece exactly once.
			int t = (rand.nextInt()>>>1) % (cells - n);
			int r = (rand.nextInt()>>>1) % m_rot;
			m_frame[cells + n] = work[t] + r;
			work[t] = work[cells - n - 1];
		}
	}

	//-----------------------------------------------------------------------------------------
	int getValue(int index) {
		return(m_frame[index]);
	}

	//-----------------------------------------------------------------------------------------
	void setValue(int index, int value) {
		m_frame[index] = value;
	}

	//-----------------------------------------------------------------------------------------
	void swap(int s, int d) {
		int tmp = m_frame[s];
		m_frame[s] = m_frame[d];
		m_frame[d] = tmp;
	}

	//-----------------------------------------------------------------------------------------
	boolean iscomplete() {
		for (int i = 0; i < m_cells; i++) {
			if (m_frame[i] != i * m_rot) { return(false); }
		}
		return(true);
	}
}
