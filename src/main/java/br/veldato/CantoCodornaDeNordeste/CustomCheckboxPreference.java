/*
 * A CheckBoxPreference whose title can wrap onto several lines. Each constructor passes straight
 * to the superclass. Binding lets the superclass fill the row first and then changes only the
 * title view.
 */
package br.veldato.CantoCodornaDeNordeste;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
  public CustomCheckboxPreference(Context context) {
    super(context);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    TextView textView = (TextView) holder.findViewById(android.R.id.title);
    // A layout with no android.R.id.title view keeps the row exactly as the superclass bound it.
    if (textView != null) {
      textView.setSingleLine(false);
    }
  }
}
