/*
 * Lists the states a purchase can be reported in; each constant overrides toString to give the
 * lowercase word that PurchaseHit writes under the state key.
 */
package com.teldavo.analytics;

public enum PurchaseState
{
    STARTED {
        @Override
        public String toString() {
            return "started";
        }
    },
    FAILED {
        @Override
        public String toString() {
            return "failed";
        }
    },
    CANCELLED {
        @Override
        public String toString() {
            return "cancelled";
        }
    },
    SUCCEEDED {
        @Override
        public String toString() {
            return "succeeded";
        }
    },
    ;
}
