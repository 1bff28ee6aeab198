/*
 * The fault kinds offered by the server, each an id and a name as strings.
 */
package com.obroro.piaoyang.model;

import java.util.List;

public class FaultModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        /**
         * Stays null unless filled, so check it before iterating over the faults.
         */
        public List<R1_FaultList> R1_FaultList;

        public List<R1_FaultList> getR1_FaultList() {
            return R1_FaultList;
        }

        public static class R1_FaultList implements java.io.Serializable {
            public String FaultId;
            public String FaultName;

            public String getFaultId() {
                return FaultId;
            }

            public String getFaultName() {
                return FaultName;
            }
        }
    }
}
