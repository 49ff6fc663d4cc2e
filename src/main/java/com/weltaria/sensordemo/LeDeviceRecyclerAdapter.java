/*
 * Turns beacons supplied by a ListDataSource into RecyclerView rows, one per index up to the
 * source's count. Each bind fetches the beacon at that position and fills in its name, MAC, RSSI
 * and battery text. It then asks the running ScannerService for that MAC's last send time. Finally
 * it shows or hides the iBeacon, TLM and sensor blocks, depending on which packets the beacon
 * carries. Holders are reused across positions, so for a non-null beacon each packet-dependent
 * view is set to visible or gone on every bind. Clicks are reported by adapter position through
 * the listener captured when the holder was built.
 */
package com.weltaria.sensordemo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weltaria.kbeaconlib2.KBAdvPackage.KBAccSensorValue;
import com.weltaria.kbeaconlib2.KBAdvPackage.KBAdvPacketEddyTLM;
import com.weltaria.kbeaconlib2.KBAdvPackage.KBAdvPacketIBeacon;
import com.weltaria.kbeaconlib2.KBAdvPackage.KBAdvPacketSensor;
import com.weltaria.kbeaconlib2.KBeacon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LeDeviceRecyclerAdapter extends RecyclerView.Adapter<LeDeviceRecyclerAdapter.ViewHolder>{

    // --- INTERFACES ---
    public interface OnItemClickListener {
        /**
         * Receives the holder's adapter position at click time, which is never
         * RecyclerView.NO_POSITION.
         */
        void onItemClick(int position);
    }

    /**
     * The adapter reads the beacon list only through this interface, calling getCount for the size
     * and getBeaconDevice for positions 0 to getCount()-1.
     */
    public interface ListDataSource {
        /**
         * A null return is allowed and makes the row invisible instead of failing the bind.
         */
        KBeacon getBeaconDevice(int postion);
        int getCount();
    }


    // --- ATRIBUTOS ---
    private final Context mContext;
    /**
     * Queried live on every bind and count call, so the source and its count must stay consistent
     * whenever the RecyclerView is told the data changed.
     */
    private final ListDataSource mDataSource;
    /**
     * Each holder receives this value when it is created, so changing it later does not reach
     * holders that already exist.
     */
    private OnItemClickListener mListener;

    // --- CONSTRUTOR ---
    public LeDeviceRecyclerAdapter(ListDataSource mSource, Context context){
        this.mDataSource = mSource;
        this.mContext = context;
    }

    /**
     * Call this before the list creates its first rows; holders built earlier keep the listener,
     * possibly null, that they were given.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    // --- CRIAÇÃO DA LINHA (INFLATE) ---
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the item's layout params resolve, but attachToRoot is false
        // because RecyclerView adds the view itself.
        View inflatedView = LayoutInflater.from(mContext).inflate(R.layout.listitem_device, parent, false);
        // The current listener is handed to the new holder here and stays fixed for that holder's
        // lifetime.
        return new ViewHolder(inflatedView, mListener);
    }

    // --- BIND ---
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // 1. Obtemos o dispositivo da posição atual
        final KBeacon device = mDataSource.getBeaconDevice(position);
        // A null device hides the row, so a recycled holder shows nothing of an earlier bind.
        holder.itemView.setVisibility(device == null ? View.INVISIBLE : View.VISIBLE);
        if (device == null) {
            return;
        }

        // 2. Nome e MAC (Padrão)
        String deviceName = device.getName();
        // A null or empty name falls back to the unknown string, so a nameless beacon never shows
        // a blank title.
        if (deviceName != null && deviceName.length() > 0) {
            holder.deviceName.setText(device.getName());
        }else{
            holder.deviceName.setText(R.string.unknown);
        }

        // Each info line is a localized label followed by the raw value, so a missing label
        // resource would throw at bind time.
        String strMacAddress = mContext.getString(R.string.BEACON_MAC_ADDRESS) + device.getMac();
        holder.deviceMacAddr.setText(strMacAddress);

        String strRssiValue = mContext.getString(R.string.BEACON_RSSI_VALUE) + device.getRssi();
        holder.rssiState.setText(strRssiValue);

        // For a battery value of 87 this yields the battery label followed by "87%".
        String strBattPercent = mContext.getString(R.string.BEACON_BATTERY) +
                device.getBatteryPercent() + "%";
        holder.deviceBatteryPercent.setText(strBattPercent);

        // -----------------------------------------------------------------------
        // --- LÓGICA DE STATUS DE SINCRONIZAÇÃO (MOSTRAR ÚLTIMO ENVIO) ---
        // -----------------------------------------------------------------------
        if (ScannerService.instance != null) {

            // Pergunta ao Serviço quando este MAC foi enviado pela última vez
            Long lastSync = ScannerService.instance.getUltimoEnvioTime(device.getMac());

            // A null time means no send is recorded for this MAC yet. When the service instance is
            // null, the sync views are cleared, since no send time is known.
            if (lastSync != null) {
                // CASO 1: JÁ ENVIOU ALGUMA VEZ?

                // Ícone Verde
                holder.imgSyncStatus.setImageResource(R.drawable.ic_cloud_synced);

                // Formata a hora (Ex: 14:30)
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                // lastSync is treated as milliseconds since the epoch, as Date(long) expects, and
                // is rendered in the device's default time zone.
                String timeStr = sdf.format(new Date(lastSync));

                holder.tvLastSyncTime.setText("Sent: " + timeStr);

            } else {
                // CASO 2: ESTÁ NA FILA ESPERANDO ENVIO (Primeira vez)
                holder.imgSyncStatus.setImageResource(R.drawable.ic_cloud_waiting);
                holder.tvLastSyncTime.setText("Waiting...");
            }
        } else {
            holder.imgSyncStatus.setImageDrawable(null);
            holder.tvLastSyncTime.setText("");
        }
        // -----------------------------------------------------------------------


        // 5. Configurações da Esquerda (iBeacon do APP), tipo de pacote 5
        KBAdvPacketIBeacon iBeaconAdv = (KBAdvPacketIBeacon) device.getAdvPacketByType(5);
        // getAdvPacketByType returns null when the beacon has not sent that packet, and the cast
        // assumes type 5 always comes back as the iBeacon class.
        if (iBeaconAdv != null) {
            holder.lliBeaconMajor.setVisibility(View.VISIBLE);
            holder.deviceIBeaconUUID.setVisibility(View.VISIBLE);

            String strUUID = mContext.getString(R.string.BEACON_UUID) + iBeaconAdv.getUuid();
            String strMajor2Minor = mContext.getString(R.string.BEACON_MAJOR) + iBeaconAdv.getMajorID() +
                    ", " +
                    mContext.getString(R.string.BEACON_MINOR) + iBeaconAdv.getMinorID();

            holder.deviceIBeaconUUID.setText(strUUID);
            holder.deviceIBeaconMajor.setText(strMajor2Minor);
        } else {
            // Both the major/minor container and the UUID text are hidden, so a recycled row does
            // not keep another beacon's identifiers.
            holder.lliBeaconMajor.setVisibility(View.GONE);
            holder.deviceIBeaconUUID.setVisibility(View.GONE);
        }

        // 6. Configurações da Direita (TLM), tipo de pacote 3
        KBAdvPacketEddyTLM eddyTLMAdv = (KBAdvPacketEddyTLM)device.getAdvPacketByType(3);
        if (eddyTLMAdv != null) {
            // The initial capacity of 50 is only a starting size, and the builder grows if the
            // labels make the text longer.
            StringBuilder strTLMInfo = new StringBuilder(50);
            strTLMInfo.append(mContext.getString(R.string.BEACON_VOLTAGE))
                    .append(eddyTLMAdv.getBatteryLevel())
                    .append("mV, ");

            strTLMInfo.append(mContext.getString(R.string.BEACON_TEMPERATURE))
                    .append(eddyTLMAdv.getTemperature())
                    .append("℃, ");

            strTLMInfo.append("advCount:").append(eddyTLMAdv.getAdvCount()).append(", ");
            // With a battery level of 3000, advCount 12 and secCount 40, the text ends in "3000mV,
            // ", then the temperature, then "advCount:12, elapse:40".
            strTLMInfo.append("elapse:").append(eddyTLMAdv.getSecCount());

            holder.llEddyTLM.setVisibility(View.VISIBLE);
            holder.deviceEddyTLM.setText(strTLMInfo.toString());
        }else {
            holder.llEddyTLM.setVisibility(View.GONE);
        }

        // 7. Sensores, tipo de pacote 1
        KBAdvPacketSensor kSensor = (KBAdvPacketSensor)device.getAdvPacketByType(1);
        // Each sensor reading is optional inside the packet, so every row below is toggled on its
        // own.
        if (kSensor != null) {
            // TEMP e HUMIDITY
            if (kSensor.getTemperature() != null) {
                holder.llSensorItem1.setVisibility(View.VISIBLE);
                holder.txtDeviceItem1.setText(mContext.getString(R.string.BEACON_TEMPERATURE) + kSensor.getTemperature() + "℃");
            } else {
                holder.llSensorItem1.setVisibility(View.GONE);
            }

            if (kSensor.getHumidity() != null) {
                holder.llSensorItemHum.setVisibility(View.VISIBLE);
                holder.txtDeviceItemHum.setText(mContext.getString(R.string.BEACON_HUM) + kSensor.getHumidity() + "%");
            } else {
                holder.llSensorItemHum.setVisibility(View.GONE);
            }

            // ACC SENSOR
            KBAccSensorValue accSensorValue = kSensor.getAccSensor();
            // The axis fields are read directly from the value object and printed as
            // "x=..,y=..,z..".
            if (accSensorValue != null){
                String strAccAxis = mContext.getString(R.string.BEACON_ACC_POS)
                        + "x=" + accSensorValue.xAis + ",y=" + accSensorValue.yAis + ",z=" + accSensorValue.zAis;

                holder.llSensorItem2.setVisibility(View.VISIBLE);
                holder.txtDeviceItem2.setText(strAccAxis);
            } else {
                holder.llSensorItem2.setVisibility(View.GONE);
            }

            // TH RECORD COUNT e TESTE
            holder.llSensorItem3.setVisibility(View.VISIBLE);
            String strLogInfo = "TH:" + kSensor.getNewTHRecordNum() + " | Time:" + kSensor.getLastReceiveTime();
            holder.txtDeviceItem3.setText(strLogInfo);

        } else {
            // Without a sensor packet, all four sensor rows are hidden, including the record row
            // that the branch above always shows.
            holder.llSensorItem2.setVisibility(View.GONE);
            holder.llSensorItem1.setVisibility(View.GONE);
            holder.llSensorItemHum.setVisibility(View.GONE);
            holder.llSensorItem3.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the data source, so the RecyclerView sees size changes
        // only after it is notified.
        return mDataSource.getCount();
    }

    // --- CLASSE VIEW HOLDER ---
    public static class ViewHolder extends RecyclerView.ViewHolder{
        // Elementos do beacon
        TextView deviceName;
        TextView deviceMacAddr;
        TextView rssiState;
        TextView deviceBatteryPercent;

        LinearLayout llEddyTLM;
        TextView deviceEddyTLM;

        LinearLayout lliBeaconUUID;
        TextView deviceIBeaconUUID;

        LinearLayout lliBeaconMajor;
        TextView deviceIBeaconMajor;

        LinearLayout llSensorItem1;
        TextView txtDeviceItem1;
        LinearLayout llSensorItem2;
        TextView txtDeviceItem2;
        LinearLayout llSensorItem3;
        TextView txtDeviceItem3;
        LinearLayout llSensorItemHum;
        TextView txtDeviceItemHum;

        /**
         * Each view is looked up once per holder, and onBindViewHolder then writes to these
         * package-private fields directly.
         */
        public ViewHolder(View itemView, final OnItemClickListener mListener) {
            super(itemView);

            // Mapeamento padrão
            this.deviceName = itemView.findViewById(R.id.beacon_name);
            this.deviceMacAddr = itemView.findViewById(R.id.beacon_mac_address);
            this.rssiState = itemView.findViewById(R.id.beacon_rssi);
            this.deviceBatteryPercent = itemView.findViewById(R.id.beacon_battery_percent);

            this.llEddyTLM = itemView.findViewById(R.id.ll_eddy_tlm);
            this.deviceEddyTLM = itemView.findViewById(R.id.tv_tlm_beacon);

            this.lliBeaconUUID = itemView.findViewById(R.id.ll_iBeacon_uuid);
            this.deviceIBeaconUUID = itemView.findViewById(R.id.tv_ibeacon_uuid);

            this.lliBeaconMajor = itemView.findViewById(R.id.ll_iBeacon_major);
            this.deviceIBeaconMajor = itemView.findViewById(R.id.tv_iBeacon_major);

            this.llSensorItem1 = itemView.findViewById(R.id.ll_sensor_item1);
            this.txtDeviceItem1 = itemView.findViewById(R.id.tv_sensor_item1);
            this.llSensorItem2 = itemView.findViewById(R.id.ll_sensor_item2);
            this.txtDeviceItem2 = itemView.findViewById(R.id.tv_sensor_item2);
            this.llSensorItem3 = itemView.findViewById(R.id.ll_sensor_item3);
            this.txtDeviceItem3 = itemView.findViewById(R.id.tv_sensor_item3);
            this.llSensorItemHum = itemView.findViewById(R.id.ll_sensor_item_hum);
            this.txtDeviceItemHum = itemView.findViewById(R.id.tv_sensor_item_hum);

            // Mapeamento dos elementos de Cloud Sync
            this.imgSyncStatus = itemView.findViewById(R.id.img_sync_status);
            this.tvLastSyncTime = itemView.findViewById(R.id.tv_last_sync_time);

            // Listener de Clique
            itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    int position = getAdapterPosition();
                    // NO_POSITION occurs while the item is being removed or a layout is pending,
                    // and such clicks are dropped.
                    if (position != RecyclerView.NO_POSITION) {
                        mListener.onItemClick(position);
                    }
                }
            });
        }

        // Elementos de status de sincronização
        ImageView imgSyncStatus;
        TextView tvLastSyncTime;
    }
}
