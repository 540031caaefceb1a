/*
 * Wraps a Play Games achievement, passing its id, name, description and state straight through and
 * deriving step counts and a completion fraction from its type. Step values read as zero for
 * achievements that are not incremental. fromId builds an instance that holds no wrapped
 * achievement and overrides only achievementId, so it carries nothing but the id.
 */
package com.my.mcsocial;

import com.google.android.gms.games.achievement.Achievement;

public class MCSAchievement {

	/**
	 * These are compared directly with the value from getState, so they must match the library's
	 * state codes.
	 */
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int STATE_HIDDEN   = 2;
	
	private final Achievement mAchievement;
	
	MCSAchievement(Achievement achievement) {
		mAchievement = achievement;
	}
	
	public String achievementId() {
		return mAchievement.getAchievementId();
	}
	
	public String name() {
		return mAchievement.getName();
	}
	
	public String description() {
		return mAchievement.getDescription();
	}
	
	public boolean isIncremental() {
		return mAchievement.getType() == Achievement.TYPE_INCREMENTAL;
	}
	
	public int state() {
		return mAchievement.getState();
	}
	
	public int currentSteps() {
		
		return !isIncremental() ? 0 : mAchievement.getCurrentSteps();
	}
	
	public int totalSteps() {
		return !isIncremental() ? 0 : mAchievement.getTotalSteps();
	}
	
	/**
	 * Gives a fraction, not a percent: 3 of 10 steps gives 0.3, a non-incremental achievement
	 * gives 1 if unlocked and 0 otherwise, and zero total steps gives -1.
	 */
	public double completionPercent() {
		return !isIncremental() ? (state() == STATE_UNLOCKED ? 1 : 0) 
								: (totalSteps() == 0 ? -1 : ((double)currentSteps() / totalSteps()));
	}
	
	static MCSAchievement fromId(final String id) {
		
		return new MCSAchievement(null) {
			public String achievementId() {
				return id;
			}
		};
		
	}
	
}
