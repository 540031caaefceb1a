package ru.pelraro.mrgservice;

import android.content.Context;

/**
 * An outside SDK that MRGService drives. Its settings are the app's string-array resource
 * "mrgs_<sdk name>" of "name=value" items: "enable=true" switches it on, the others go to setParam.
 */
abstract class MRGSExtSDK {
	private boolean _enable = false;

	void init(Context context) {
		int id = context.getResources().getIdentifier("mrgs_" + getSdkName(), "array", context.getPackageName());
		if (id == 0)
			return;
		for (String item : context.getResources().getStringArray(id)) {
			int eq = item.indexOf('=');
			String name = item.substring(0, Math.max(eq, 0)).trim(), val = item.substring(eq + 1).trim();
			if (name.equals("enable"))
				_enable = Boolean.parseBoolean(val);
			else
				setParam(name, val);
		}
	}

	boolean isEnable() {
		return _enable;
	}

	protected abstract void setParam(String name, String val);

	abstract String getSdkName();
}
