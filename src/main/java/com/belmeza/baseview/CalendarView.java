package com.belmeza.baseview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * 可多选日期的月历：点日期选中或取消，用“<”“>”翻月
 */
public class CalendarView extends LinearLayout
{
	static final SimpleDateFormat TitleFormatter = new SimpleDateFormat("yyyy年MM月");
	static final String[] WeekNames = { "日", "一", "二", "三", "四", "五", "六" };
	static final int ChosenColor = Color.rgb(0x33, 0x99, 0xCC);

	/**
	 * 所显示月份的1日0点
	 */
	Calendar mMonth = Calendar.getInstance();
	/**
	 * 已选的日期（都是0点），按先后排序
	 */
	TreeSet<Date> mChooseDays = new TreeSet<Date>();
	TextView mTitle;
	TextView[] mCells = new TextView[42];
	ColorStateList mDefaultColors;

	/**
	 * A cell's tag is its date; blank cells outside the month have no tag and ignore taps.
	 */
	OnClickListener mDayClicker = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Date day = (Date) v.getTag();
			if (day == null)
				return;
			if (!mChooseDays.remove(day))
				mChooseDays.add(day);
			Refresh();
		}
	};

	public CalendarView(Context context)
	{
		super(context);
		setOrientation(VERTICAL);
		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.addView(createMonthButton(context, "<", "上个月", -1));
		mTitle = new TextView(context);
		mTitle.setTextSize(18);
		mTitle.setGravity(Gravity.CENTER);
		header.addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		header.addView(createMonthButton(context, ">", "下个月", 1));
		addView(header);

		// The first row holds the week names, the next six rows the 42 day cells.
		LinearLayout row = null;
		for (int i = 0; i < 49; i++)
		{
			if (i % 7 == 0)
			{
				row = new LinearLayout(context);
				addView(row);
			}
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(0, 12, 0, 12);
			row.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			if (i < 7)
				tv.setText(WeekNames[i]);
			else
			{
				tv.setOnClickListener(mDayClicker);
				mCells[i - 7] = tv;
			}
		}
		mDefaultColors = mCells[0].getTextColors();
		ShowMonth(new Date());
	}

	Button createMonthButton(Context context, String text, String description, final int step)
	{
		Button b = new Button(context);
		b.setText(text);
		b.setContentDescription(description);
		b.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mMonth.add(Calendar.MONTH, step);
				Refresh();
			}
		});
		return b;
	}

	void ShowMonth(Date day)
	{
		mMonth.setTime(DateFunctions.GetPureDate(day));
		mMonth.set(Calendar.DAY_OF_MONTH, 1);
		Refresh();
	}

	void Refresh()
	{
		mTitle.setText(TitleFormatter.format(mMonth.getTime()));
		Calendar day = (Calendar) mMonth.clone();
		// For example, a month starting on a Wednesday leaves the first three cells blank.
		int offset = mMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int days = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < mCells.length; i++)
		{
			TextView tv = mCells[i];
			int d = i - offset + 1;
			boolean chosen = false;
			if (d < 1 || d > days)
			{
				tv.setText("");
				tv.setTag(null);
			}
			else
			{
				day.set(Calendar.DAY_OF_MONTH, d);
				chosen = mChooseDays.contains(day.getTime());
				tv.setText(String.valueOf(d));
				tv.setTag(day.getTime());
			}
			tv.setBackgroundColor(chosen ? ChosenColor : Color.TRANSPARENT);
			if (chosen)
				tv.setTextColor(Color.WHITE);
			else
				tv.setTextColor(mDefaultColors);
		}
	}

	/**
	 * 设置已选日期（取当天0点），并显示最早一个所在的月份
	 */
	public void SetChooseDays(List<Date> Days)
	{
		mChooseDays.clear();
		for (Date d : Days)
			mChooseDays.add(DateFunctions.GetPureDate(d));
		if (mChooseDays.isEmpty())
			Refresh();
		else
			ShowMonth(mChooseDays.first());
	}

	/**
	 * 已选日期（当天0点），从早到晚排序
	 */
	public List<Calendar> GetChooseDays()
	{
		List<Calendar> Result = new ArrayList<Calendar>();
		for (Date d : mChooseDays)
		{
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			Result.add(c);
		}
		return Result;
	}
}
