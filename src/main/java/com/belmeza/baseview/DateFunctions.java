package com.belmeza.baseview;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期的中文显示与换算
 */
public final class DateFunctions {
	public static final SimpleDateFormat CHSDateFormatter = new SimpleDateFormat("yyyy年MM月dd日");
	public static final SimpleDateFormat CHSDateMinuteFormatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
	public static final SimpleDateFormat CHSMinuteFormatter = new SimpleDateFormat("HH:mm");

	/**
	 * 从TheDate到现在经过的时间，用最大的一个单位表示，如“3天”；调用者在后面加“前”。
	 */
	public static String getTimeDiffString(Date TheDate) {
		long seconds = (new Date().getTime() - TheDate.getTime()) / 1000;
		if (seconds < 60)
			return Math.max(seconds, 0) + "秒";
		if (seconds < 3600)
			return seconds / 60 + "分钟";
		if (seconds < 86400)
			return seconds / 3600 + "小时";
		if (seconds < 86400 * 30)
			return seconds / 86400 + "天";
		if (seconds < 86400 * 365)
			return seconds / (86400 * 30) + "个月";
		return seconds / (86400 * 365) + "年";
	}

	/**
	 * 同一天的0点
	 */
	public static Date GetPureDate(Date TheDate) {
		Calendar c = Calendar.getInstance();
		c.setTime(TheDate);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * 把时间取整到Minutes分钟的整数倍（舍去零头）后显示，如Minutes为10时9:47显示为9:40。
	 */
	public static String ToWholePointString(Date TheDate, int Minutes) {
		long step = Minutes * 60000L;
		long offset = Calendar.getInstance().getTimeZone().getOffset(TheDate.getTime());
		long time = TheDate.getTime() + offset;
		return CHSDateMinuteFormatter.format(new Date(time - time % step - offset));
	}
}
