/*
 * Makes a spinner report a selection to its item-selected listener even when the chosen position
 * is already selected, which the base spinner leaves unreported; both setSelection overloads apply
 * the same check.
 */
package com.evririo.projects.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class ReselectSpinner extends AppCompatSpinner
{
	public ReselectSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setSelection(int position)
	{
		// Compared before calling super, because afterwards the current position always equals the
		// requested one.
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position);

		if (sameSelected && getOnItemSelectedListener() != null)
		{
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}

	@Override
	public void setSelection(int position, boolean animate)
	{
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position, animate);

		if (sameSelected && getOnItemSelectedListener() != null)
		{
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}
}
