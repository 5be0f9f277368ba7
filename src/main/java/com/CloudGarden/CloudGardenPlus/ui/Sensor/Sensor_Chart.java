package com.CloudGarden.CloudGardenPlus.ui.Sensor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.CloudGarden.CloudGardenPlus.R;
import com.CloudGarden.CloudGardenPlus.domain.Aes;
import com.CloudGarden.CloudGardenPlus.domain.sensorhistories;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * One page of sensor_mychart: a line of one reading over the sensor's stored records, oldest first.
 * A record is the sensor's 40-hex "1a" reply, its readings at the places of the live "20" reply
 * (BleConnector): sd moisture %, gm light, wd temperature in tenths of °C (signed), ec µS/cm.
 */
public class Sensor_Chart extends Fragment {
    private LineChartView chart;
    private String key;
    private sensorhistories histories;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        chart = new LineChartView(getActivity());
        draw();
        return chart;
    }

    /** Shows the reading named by key ("wd", "sd", "gm" or "ec") of each record. */
    public void setData(String key, sensorhistories histories) {
        this.key = key;
        this.histories = histories;
        draw();
    }

    private void draw() {
        if (chart == null || histories == null || histories.Records == null) {
            return;
        }
        List<PointValue> points = new ArrayList<PointValue>();
        for (sensorhistories.Record record : histories.Records) {
            points.add(new PointValue(points.size(), value(record.Record)));
        }
        Line line = new Line(points).setColor(getResources().getColor(R.color.dodgerblue));
        List<Line> lines = new ArrayList<Line>();
        lines.add(line);
        LineChartData data = new LineChartData(lines);
        data.setAxisYLeft(new Axis().setHasLines(true));
        chart.setLineChartData(data);
    }

    private float value(String record) {
        switch (key) {
            case "sd":
                return Integer.parseInt(record.substring(10, 12), 16);
            case "gm":
                return Integer.parseInt(Aes.tz16(record.substring(12, 16)), 16);
            case "wd":
                return (short) Integer.parseInt(Aes.tz16(record.substring(16, 20)), 16) / 10f;
            default:
                return Integer.parseInt(Aes.tz16(record.substring(20, 24)), 16);
        }
    }
}
