/*
 * Builds an AlertDialog whose content is a vertical, scrollable list of clickable text rows.
 * Callers create the builder, add rows with addTextView and optionally one tasks row with
 * addTasksView, then call create, which puts the scroll view into the dialog and returns it;
 * setTasksView only works after addTasksView has created the tasks row.
 */
package com.dalriria.agent;

import android.app.AlertDialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class myDialogBuilder {
	private final ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	private final int gravity=Gravity.CENTER;
	private Context context;	
	private AlertDialog.Builder dialogBuilder;
	private LinearLayout mainlayout;
	private ScrollView scrolllayout;
	/**
	 * The dialog is cancelable and starts with a fixed title and icon; mainlayout sits inside the
	 * ScrollView so long lists of rows can scroll.
	 */
	public myDialogBuilder(final Context ctx) {
		context=ctx;
		dialogBuilder=new AlertDialog.Builder(context);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setTitle("новый");		
		dialogBuilder.setIcon(R.drawable.back);
		mainlayout=new LinearLayout(context);
		mainlayout.setOrientation(LinearLayout.VERTICAL);
		scrolllayout=new ScrollView(context);
		scrolllayout.addView(mainlayout);
	}

	private TextView tasksView;
	/**
	 * Only one tasks row is kept in the field, so calling this again replaces the reference but
	 * leaves the earlier view in the layout.
	 */
	public final void addTasksView(final View.OnClickListener listener) {
		tasksView=new TextView(context);
		tasksView.setGravity(gravity);
		tasksView.setLayoutParams(layoutParams);
		tasksView.setPadding(5,5,5,5);	
		tasksView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,Common.mainTextSize);
		tasksView.setTextColor(Common.color_red);
		tasksView.setBackgroundColor(Common.color_white);
		tasksView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tasks,0,0,0);
		tasksView.setText("Задачи");
		tasksView.setOnClickListener(listener);
		mainlayout.addView(tasksView);
	}
	/**
	 * Hides the tasks row; tasksView must already exist from addTasksView.
	 */
	public final void setTasksView() {
		tasksView.setVisibility(View.GONE);
	}
	/**
	 * Shows the tasks row with a count, for example n=3 gives "Задачи: 3".
	 */
	public final void setTasksView(final int n) {
		tasksView.setVisibility(View.VISIBLE);
		tasksView.setText("Задачи: "+n);
	}

	private SpannableString spannableString;
	public final void addTextView(final CharSequence name, final int drawableID, final View.OnClickListener listener) {		
		TextView textView=new TextView(context);
		textView.setGravity(gravity);
		textView.setLayoutParams(layoutParams);
		textView.setPadding(5,5,5,5);	
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,Common.mainTextSize);
		textView.setTextColor(Common.color_black);
		textView.setBackgroundColor(Common.color_white);
		// An id of 0 or less means no icon is drawn.
		if (drawableID>0) textView.setCompoundDrawablesWithIntrinsicBounds(drawableID,0,0,0);
		// Two leading spaces separate the icon from the text; the underline starts at index 2, so
		// for "Orders" only characters 2 to 8 of "  Orders" are underlined.
		spannableString=new SpannableString("  "+name);
		spannableString.setSpan(new UnderlineSpan(),2,spannableString.length(),0);
		textView.setText(spannableString);
		textView.setOnClickListener(listener);
		mainlayout.addView(textView);
	}

	public final AlertDialog create() {
		// Rows added before this call are already in mainlayout, which is the content of
		// scrolllayout.
		dialogBuilder.setView(scrolllayout);
		return dialogBuilder.create();
	}
}
