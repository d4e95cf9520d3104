/*
 * Custom RelativeLayout that shows a five-bar signal meter inflated from signal_layout. The
 * constructor inflates the layout and caches the five bar views. setSignal then makes the lower
 * bars visible, paints every bar in the level's colour through setColor, and repaints the bars
 * above the level light grey.
 */
package vpn.master.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import super_vpn.proxy.unblock.fast_vpn.R;

public class SignalView extends RelativeLayout {
    private View bar1;
    private View bar2;
    private View bar3;
    private View bar4;
    private View bar5;
    private View rootView;
    /**
     * Kept for the colour resource lookups in setSignal.
     */
    private Context context;


    public SignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflate = LayoutInflater.from(context);
        this.context = context;
        // Inflating with this as root attaches the layout to this view and returns this view, so
        // the bar lookups below search the inflated children.
        rootView = inflate.inflate(R.layout.signal_layout, this);

        bar1 = rootView.findViewById(R.id.signal_1);
        bar2 = rootView.findViewById(R.id.signal_2);
        bar3 = rootView.findViewById(R.id.signal_3);
        bar4 = rootView.findViewById(R.id.signal_4);
        bar5 = rootView.findViewById(R.id.signal_5);

    }

    /**
     * Paints all five bars. setSignal calls it first and then overwrites the bars above the level
     * with grey, so reversing that order would leave every bar coloured.
     */
    private void setColor(int color) {
        bar1.setBackgroundColor(color);
        bar2.setBackgroundColor(color);
        bar3.setBackgroundColor(color);
        bar4.setBackgroundColor(color);
        bar5.setBackgroundColor(color);

    }

    // 1 = lowest , 5 = highest; any other value is shown as 1
    public void setSignal(int value) {
        // Example: setSignal(3) shows bars 1 to 3, colours all five with signal_3, greys bar 4,
        // and greys bar 5 after the switch. Levels 1 to 4 break out and reach the shared grey for
        // bar 5; level 5 returns early, so bar 5 keeps its colour.
        switch (value) {
            default:
                bar1.setVisibility(VISIBLE);
                setColor(context.getResources().getColor(R.color.signal_1));
                bar2.setBackgroundColor(context.getResources().getColor(R.color.lightGrey));
                bar3.setBackgroundColor(context.getResources().getColor(R.color.lightGrey));
                bar4.setBackgroundColor(context.getResources().getColor(R.color.lightGrey));

                break;
            case 2:
                bar1.setVisibility(VISIBLE);
                bar2.setVisibility(VISIBLE);
                setColor(context.getResources().getColor(R.color.signal_2));
                bar3.setBackgroundColor(context.getResources().getColor(R.color.lightGrey));
                bar4.setBackgroundColor(context.getResources().getColor(R.color.lightGrey));
                break;
            case 3:
                bar1.setVisibility(VISIBLE);
                bar2.setVisibility(VISIBLE);
                bar3.setVisibility(VISIBLE);
                setColor(context.getResources().getColor(R.color.signal_3));
                bar4.setBackgroundColor(context.getResources().getColor(R.color.lightGrey));
                break;
            case 4:
                bar1.setVisibility(VISIBLE);
                bar2.setVisibility(VISIBLE);
                bar3.setVisibility(VISIBLE);
                bar4.setVisibility(VISIBLE);
                setColor(context.getResources().getColor(R.color.signal_4));
                break;
            case 5:
                bar1.setVisibility(VISIBLE);
                bar2.setVisibility(VISIBLE);
                bar3.setVisibility(VISIBLE);
                bar4.setVisibility(VISIBLE);
                bar5.setVisibility(VISIBLE);
                setColor(context.getResources().getColor(R.color.signal_5));
                return;
        }
        bar5.setBackgroundColor(context.getResources().getColor(R.color.lightGrey));
    }


}
