/*
 * Edits the selected Sampler track's parameters through 17 knobs and two glide toggles, paged by a
 * ToggleGroup of modes. Knob i is bound to sampler parameter i. refreshControls runs on show and
 * on every mode change: it shows only the knobs in the current mode's range and loads each knob's
 * value and readout from the sampler. onEvent writes a turned knob back. Parameter 17 has no knob
 * and is set by the two glide buttons shown on mode 4. SoundEngine.selectedTrack is cast to
 * Sampler on every use, so it must hold one whenever this dialog is used.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;
import com.solderia.coolbeat.engine.Sampler;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.widget.Button;
import com.solderia.coolbeat.widget.Knob;
import com.solderia.coolbeat.widget.ToggleGroup;

import app.files.PanFormatter;

public class InstrumentDialog implements Button.ButtonListener, Knob.KnobListener {

    private Dialog dialog;
    private ToggleGroup modeGroup;
    private Button glideAllButton;
    private Button glideLegatoButton;
    /**
     * A knob's index in this array equals the sampler parameter index it edits.
     */
    private Knob[] knobs;

    public InstrumentDialog(Context context)
    {
        dialog = new Dialog(context, R.style.DialogStyle);
        View root = View.inflate(context, R.layout.dialog_instrument, null);
        dialog.addContentView(root, new ViewGroup.LayoutParams(UiResources.dpToPx(420), ViewGroup.LayoutParams.WRAP_CONTENT));

        modeGroup = root.findViewById(R.id.modeGroup);
        modeGroup.setLabels(context.getResources().getStringArray(R.array.instrument_mode));
        modeGroup.setListener(new ToggleGroup.OnSelectListener() {
            @Override
            public void onSelect(ToggleGroup toggleGroup, int index) {
                refreshControls();
            }
        });

        LinearLayout widgetContainer = root.findViewById(R.id.widgetContainer);
        glideAllButton = root.findViewById(R.id.glideAllButton);
        glideLegatoButton = root.findViewById(R.id.glideLegatoButton);
        glideAllButton.setListener(this);
        glideLegatoButton.setListener(this);

        // The label array needs at least 17 entries, one per knob in parameter order.
        String[] knobLabels = context.getResources().getStringArray(R.array.instrument_knob_label);

        knobs = new Knob[17];
        Knob knob;
        for(int i=0;i<17;i++)
        {
            knob = new Knob(context);
            knob.setNameText(knobLabels[i]);
            knob.setListener(this);
            // Knobs 0, 1, 2 and 6 are set balanced; their readouts in updateValueText are centred
            // on 0.5.
            if(i == 0 || i == 1 || i == 2 || i == 6)
                knob.setBalanced(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UiResources.dpToPx(80), UiResources.dpToPx(80));
            // Knobs 0, 4, 7 and 11 open a page and get no left margin; 15 gets 15 dp, 16 gets 50
            // dp and the rest get 10 dp.
            if(i == 16)
                params.setMargins(UiResources.dpToPx(50), 0, 0, 0);
            else if(i == 15)
                params.setMargins(UiResources.dpToPx(15), 0, 0, 0);
            else if(i != 4 && i != 0 && i != 7 && i != 11)
                params.setMargins(UiResources.dpToPx(10), 0, 0, 0);
            widgetContainer.addView(knob, params);

            knobs[i] = knob;
        }
    }

    public void show()
    {
        refreshControls();
        dialog.show();
    }

    public void hide()
    {
        dialog.dismiss();
    }

    private void refreshControls()
    {
        int mode = modeGroup.currentIndex;
        Sampler sampler = (Sampler) SoundEngine.selectedTrack;
        // Knob index ranges shown for each mode page
        int[] boundary = new int[]{ 0, 4, 7, 11, 15, 17 };

        // Each knob falls in exactly one range, so the inner loop matches once; knob 9, for
        // example, lies in [7, 11) and is visible only when mode is 2.
        for(int i=0;i<knobs.length;i++)
        {
            for(int j=0;j<boundary.length-1;j++)
            {
                if(i >= boundary[j] && i < boundary[j+1])
                {
                    knobs[i].setVisibility(j == mode ? View.VISIBLE : View.GONE);
                    updateValueText(knobs[i], i, sampler.getParameter(i));
                    knobs[i].setValue(sampler.getParameter(i));
                }
            }
        }

        // Mode 4 is the page holding knobs 15 and 16, and the glide toggles appear only there.
        glideAllButton.setVisibility(mode == 4 ? View.VISIBLE : View.GONE);
        glideLegatoButton.setVisibility(mode == 4 ? View.VISIBLE : View.GONE);

        // Parameter 17 holds the glide mode: 1 = all, 2 = legato
        int glide = (int)sampler.getParameter(17);
        // Any other stored value, such as 0, leaves both toggles unchecked.
        glideAllButton.setChecked(glide == 1);
        glideLegatoButton.setChecked(glide == 2);
    }

    /**
     * Maps a knob value to display text per parameter, with casts truncating toward zero: index 0
     * spans ±4 ((0.75 - 0.5) * 8 = 2), index 1 ±12, indexes 2 and 6 ±100, index 3 0 to 48, index
     * 16 value * 7 + 1 (0.5 gives 4.5, shown as 4), and all others value * 100.
     */
    private void updateValueText(Knob knob, int index, float value)
    {
        switch (index) {
            case 0:
                knob.setValueText(PanFormatter.format((int) ((value - 0.5f) * 2 * 4)));
                break;
            case 1:
                knob.setValueText(PanFormatter.format((int) ((value - 0.5f) * 2 * 12)));
                break;
            case 2:
                knob.setValueText(PanFormatter.format((int) ((value - 0.5f) * 2 * 100)));
                break;
            case 3:
                knob.setValueText(String.valueOf((int) (value * 48)));
                break;
            case 16:
                knob.setValueText(String.valueOf((int) (value * 7 + 1)));
                break;
            case 6:
                knob.setValueText(PanFormatter.format((int) ((value - 0.5f) * 2 * 100)));
                break;
            default:
                knob.setValueText(String.valueOf((int) (value * 100)));
                break;
        }
    }

    @Override
    public void onClick(Button button) {
    }

    @Override
    public void onCheckedChange(Button button, boolean checked) {
        // The toggles are exclusive. The other one is cleared before the parameter is written, so
        // if clearing it triggers this callback, the 0 it writes is replaced by this write.
        // Unchecking writes 0.
        if(button == glideAllButton)
        {
            glideLegatoButton.setChecked(false);
            ((Sampler) SoundEngine.selectedTrack).setParameter(17, checked ? 1 : 0);
        }
        else if(button == glideLegatoButton)
        {
            glideAllButton.setChecked(false);
            ((Sampler) SoundEngine.selectedTrack).setParameter(17, checked ? 2 : 0);
        }
    }

    @Override
    public void onEvent(Knob knob, int event, float value) {
        // A linear search maps the knob back to its parameter index; the value is written whatever
        // the event type.
        for(int i=0;i<knobs.length;i++)
        {
            if(knob == knobs[i])
            {
                ((Sampler) SoundEngine.selectedTrack).setParameter(i, value);
                updateValueText(knob, i, value);
                break;
            }
        }
    }
}
