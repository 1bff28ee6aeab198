/*
 * Answer with a Macaddress string and two byte arrays, Pass and Key.
 */
package com.obroro.piaoyang.model;

public class MacModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        public String Macaddress;
        /**
         * The getters return these arrays themselves, so writing into one changes the model.
         */
        public byte[] Pass;
        public byte[] Key;

        public String getMacaddress() {
            return Macaddress;
        }

        public byte[] getPass() {
            return Pass;
        }

        public byte[] getKey() {
            return Key;
        }
    }
}
