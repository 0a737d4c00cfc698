/*
 * Defines the contract for one step of a payment flow. Each action has a name, exposes a Bundle,
 * collects named parameters, and runs against a service, a payment and a parameter map, reporting
 * through a flow callback. ActionParam carries one parameter's name, value, required flag and
 * optional validation pattern.
 */
package mp.lib.model;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.Pattern;

public interface Action {

    String getName();

    Bundle getBundle();

    void addParam(ActionParam param);

    void execute(ServiceInfo service, PaymentMessage payment, Map params, PaymentFlow.FlowCallback callback) throws payment.lib.ServiceException;
    
    public static class ActionParam implements Serializable {
    	
        private String name;
        private String value;
        private boolean required;
        
        /**
         * Null when no regex was given or when it failed to compile in ActionFactory.parseParam.
         */
        private Pattern pattern;
        
        public ActionParam(String name, String value, boolean required, Pattern pattern) {
            this.name = name;
            this.value = value;
            this.required = required;
            this.pattern = pattern;
        }

        /**
         * Only the value can change after construction; the name, required flag and pattern stay
         * fixed.
         */
        public void setValue(String value)
        {
            this.value = value;
        }

        public String getName()
        {
            return name;
        }
        
        public Pattern getPattern() {
        	return pattern;
        }

        public String getValue()
        {
            return value;
        }

        public boolean isRequired()
        {
            return required;
        }
    }

}
