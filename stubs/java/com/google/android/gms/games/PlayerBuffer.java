// Stand-in for Play Games' PlayerBuffer: the players a request found.
package com.google.android.gms.games;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class PlayerBuffer extends DataBuffer<Player> {
	PlayerBuffer(List<Player> items) {
		super(items);
	}
}
