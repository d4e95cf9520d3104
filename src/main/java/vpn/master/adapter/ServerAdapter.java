/*
 * Binds a list of Server objects to server_row list rows. For each row, getView fills in the name,
 * flag, torrent icon and distance. It turns the latency and the AppUtils.calculateSignal value of
 * capacity and clients into a SignalView level from one to five. It shows the connected marker
 * only when the stored last_connected IP equals the row's IP and w.a() returns true.
 */
package vpn.master.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.haipq.android.flagkit.FlagImageView;
import com.prefs.store.Prefs;

import de.blinkt.openvpn.core.w;

import java.util.List;
import java.util.Locale;

import super_vpn.proxy.unblock.fast_vpn.R;

import vpn.master.Views.SignalView;
import vpn.master.model.Server;
import vpn.master.utils.AppUtils;

public class ServerAdapter extends BaseAdapter {
    private List<Server> servers;
    private Context context;

    public ServerAdapter(Context context, List<Server> servers) {
        this.context = context;
        this.servers = servers;
    }

    public Server getServerAt(int position) {
        return servers.get(position);
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return getServerAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids do not follow a server when the list changes.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is made on every call and never stored as a tag, so all six findViewById
        // lookups run for each row, recycled or not.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.server_row, null);
        }

        Server data = servers.get(position);
        holder.nameView = convertView.findViewById(R.id.name);
        holder.flagView = convertView.findViewById(R.id.flagView);
        holder.signalView = convertView.findViewById(R.id.signal);
        holder.torrentView = convertView.findViewById(R.id.torrent_status);
        holder.distanceView = convertView.findViewById(R.id.distance);
        holder.connectedView = convertView.findViewById(R.id.is_connected);

        // Latency must parse as an integer or parseInt throws NumberFormatException; it defaults
        // to "0" when absent. Above 100 the row always shows one bar. Otherwise, lower
        // calculateSignal values give more bars: 75 falls in the 70 to 79 band and shows 4 bars,
        // and 95 or more shows 1.
        if (Integer.parseInt(data.getLatency()) <= 100) {
            int signal = AppUtils.calculateSignal(data.getCapacity(), data.getClients());
            if (signal < 70) {
                holder.signalView.setSignal(5);
            } else if (signal < 80) {
                holder.signalView.setSignal(4);
            } else if (signal < 85) {
                holder.signalView.setSignal(3);
            } else if (signal < 95) {
                holder.signalView.setSignal(2);
            } else {
                holder.signalView.setSignal(1);
            }
        } else {
            holder.signalView.setSignal(1);
        }
        if (data.getTorrent() == 1) holder.torrentView.setImageResource(R.drawable.ic_torrent_colored);
        else holder.torrentView.setImageResource(R.drawable.ic_torrent_grey);
        // Math.round on the float distance yields an int for %d, so 12.6 renders as 13'km; the
        // English locale keeps the digits ASCII.
        holder.distanceView.setText(String.format(Locale.ENGLISH, "%d'km", Math.round(data.getDistance())));
        holder.nameView.setText(data.getName());
        holder.flagView.setCountryCode(data.getCountry());

        // Both branches set visibility explicitly because a recycled row may still show the marker
        // from the server it displayed before.
        if ((Prefs.getString("last_connected", "0").equals(data.getIp()) && w.a())) {
            holder.connectedView.setVisibility(View.VISIBLE);
        } else {
            holder.connectedView.setVisibility(View.GONE);
        }

        return convertView;
    }

    public class ViewHolder {
        TextView nameView, distanceView;
        FlagImageView flagView;
        SignalView signalView;
        ImageView torrentView, connectedView;
    }
}
