/*
 * Wraps a Sensor as a Smack extension element named sensor_data in the sensordata namespace. It is
 * built directly or through the Builder, which SensorProvider uses to hand back a parsed sensor.
 */
package sensor;

import com.pelberen.sdk.models.Sensor;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;

public class SensorExtension implements ExtensionElement {

    private Sensor sensor;

    public SensorExtension(Sensor sensor) {
        this.sensor = sensor;
    }

    public Sensor getSensor() {
        return sensor;
    }

    @Override
    public String getElementName() {
        return "sensor_data";
    }

    @Override
    public String getNamespace() {
        return "http://jabber.org/protocol/sensordata";
    }

    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        return null;
    }

    public static class Builder {

        /**
         * Stays null until setSensor is called; without that call, build wraps null.
         */
        private Sensor sensor;

        public SensorExtension build() {
            return new SensorExtension(sensor);
        }

        public Builder setSensor(Sensor sensor) {
            this.sensor = sensor;
            return this;
        }
    }
}
