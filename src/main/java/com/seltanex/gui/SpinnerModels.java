/*
 * Supplies Swing spinner models with coupling rules. LinkedNumbers rolls over into another model:
 * stepping past its maximum advances the other model and restarts at its own minimum, and stepping
 * below its minimum does the reverse. LinkedNumbers (when given a minimum model), LaterNumbers and
 * LaterNumbersCond keep their value from falling below a minimum model's value. They do this by
 * listening to that model and adjusting the values they offer for a step down. For LinkedNumbers
 * and LaterNumbersCond, this rule applies only while models a and b hold equal values. ListModel
 * steps through a fixed list and wraps at both ends.
 */
package com.seltanex.gui;

import java.util.List;

import javax.swing.AbstractSpinnerModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SpinnerModels {

    /**
     * SpinnerNumbers, linked to an outside SpinnerModel. When the range wraps around either top
     * or bottom this object changes the value on the other object, if there is one.
     */
    static public class LinkedNumbers extends SpinnerNumberModel implements ChangeListener {
        /**
         * other receives the carry. When a, b and a minimum model are all set, a and b gate the
         * minimum rule, which applies only while their values are equal.
         */
        private final SpinnerModel other;
        private final SpinnerModel a;
        private final SpinnerModel b;
        /**
         * Value used after a carry: firstValue when stepping up past the maximum, lastValue when
         * stepping down past the minimum.
         */
        private final Integer firstValue;
        private final Integer lastValue;
        private final SpinnerNumberModel minimumModel;
        
        /**
         * When the other model ticks we make sure that our value is still valid.
         */
        private class MonitorOther implements ChangeListener {
            @Override
			public void stateChanged(ChangeEvent e) {
                // When the other model changes, the value is raised to the minimum model's value
                // if a equals b and the value has fallen below it.
                if(minimumModel != null && a.getValue().equals(b.getValue()) && getNumber().intValue() < minimumModel.getNumber().intValue())
                    setValue(minimumModel.getValue());
                // This fires even when nothing changed here, so this model's listeners hear of
                // every change in the other model.
                fireStateChanged();
            }
        }
        
        MonitorOther monitor = new MonitorOther();
        
        public LinkedNumbers(int start, int min, int max, int inc, SpinnerModel o) {
            super(start, min, max, inc);
            firstValue = new Integer(min);
            lastValue = new Integer(max);
            other = o;
            a = null;
            b = null;
            minimumModel = null;
            // This form requires a non-null o. It registers the monitor on o and adds this model
            // as its own listener, where stateChanged returns early because there is no minimum
            // model.
            other.addChangeListener(monitor);
            addChangeListener(this);
        }
        
        public LinkedNumbers(int start, int min, int max, int inc, SpinnerModel o, SpinnerModel a, SpinnerModel b, SpinnerNumberModel minM) {
            super(start, min, max, inc);
            firstValue = new Integer(min);
            lastValue = new Integer(max);
            other = o;
            this.a = a;
            this.b = b;
            minimumModel = minM;
            if(other != null) other.addChangeListener(monitor);
            // minM must be non-null here, and a must be non-null as well, because getPreviousValue
            // reads a without a check once a minimum model exists.
            minM.addChangeListener(this);
            addChangeListener(this);
        }
        
        @Override
		public Object getNextValue() {
            // super returns null when the step would pass the maximum. Example: min 0, max 59,
            // value 59, step 1, other model at 5: the other model is set to 6 and 0 is returned.
            // The carry happens at query time, so each call advances the other model before the
            // returned value is applied.
            Object value = super.getNextValue();
            
            if(value == null && other != null) {
                Object val = other.getNextValue();
                if(val != null) {
                    value = firstValue;
                    other.setValue(val);
                }
            }
            
            return value;
        }
        
        @Override
		public Object getPreviousValue() {
            // Mirrors getNextValue: when the step would pass the minimum, the other model steps
            // back and lastValue is returned.
            Object value = super.getPreviousValue();
            
            if(value == null && other != null) {
                Object val = other.getPreviousValue();
                if(val != null) {
                    value = lastValue;
                    other.setValue(val);
                }
            }
            
            // Returns the minimum model's value in place of a lower one, so stepping down stops
            // there when a equals b. If the spin is stopped, value stays null.
            if (minimumModel != null)
            	if (value != null && a.getValue().equals(b.getValue()) && ((Number)value).intValue() < minimumModel.getNumber().intValue())
            		return minimumModel.getValue();
                else
                    return value;
            else
            	return value;
        }

        @Override
		public void stateChanged(ChangeEvent e) {
            // This listener is added only to this model and to minM, so the cast holds. When the
            // event comes from this model, the comparison is made against minimumModel instead.
            SpinnerNumberModel m = (SpinnerNumberModel)e.getSource();
            m = this.equals(m) ? minimumModel : m;
            if (m == null)
                return;
            if (a == null || b == null)
                return;
            // setValue fires another event and re-enters here, but the second pass finds the value
            // no longer below the minimum, so the recursion stops.
            if (a.getValue().equals(b.getValue()) && getNumber().intValue() < m.getNumber().intValue())
                setValue(m.getValue());
        }
    }

    /**
     * Keeps its value at or above minimumModel's value, with no condition. It follows the minimum
     * up when that model changes, and a down step that would pass the minimum returns the minimum
     * itself. Example: minimum 10, value 12, step 5: getPreviousValue returns 10 instead of 7.
     */
    public static class LaterNumbers extends SpinnerNumberModel implements ChangeListener {
    	public SpinnerNumberModel minimumModel;
        
        public LaterNumbers(int start, int min, int max, int inc, SpinnerNumberModel minModel) {
            super(start, min, max, inc);
            minimumModel = minModel;
            minModel.addChangeListener(this);
        }
         
        @Override
		public Object getPreviousValue() {
            // This is null at the lower bound, and is then returned as is.
            Number value = (Number)super.getPreviousValue();

            if (value != null && value.intValue() < minimumModel.getNumber().intValue())
            	return minimumModel.getValue();
            else
                return value;
            
        }

        @Override
		public void stateChanged(ChangeEvent e) {
            SpinnerNumberModel m = (SpinnerNumberModel)e.getSource();
            // Registered only on the minimum model, so the event source is that model.
            if (getNumber().intValue() < m.getNumber().intValue())
                setValue(m.getValue());
        }
        
    }    

    /**
     * The minimum rule applies only while a and b hold equal values. A down step that would go
     * below the minimum returns null, which a spinner treats as no previous value, so the value
     * stays where it is. Example: minimum 10, value 12, step 5, a equal to b: getPreviousValue
     * returns null.
     */
    public static class LaterNumbersCond extends SpinnerNumberModel implements ChangeListener {
    	 SpinnerModel a;
    	 SpinnerModel b;
    	 SpinnerNumberModel minimumModel;
        
        public LaterNumbersCond(int start, int min, int max, int inc, SpinnerModel a, SpinnerModel b, SpinnerNumberModel minModel) {
            super(start, min, max, inc);
            this.a = a;
            this.b = b;
            minimumModel = minModel;
            minModel.addChangeListener(this);
        }
        
        @Override
		public Object getPreviousValue() {
            Number value = (Number)super.getPreviousValue();
            
            if (value != null && a.getValue().equals(b.getValue()) && value.intValue() < minimumModel.getNumber().intValue())
                return null;
            else
                return value;
            
        }

        @Override
		public void stateChanged(ChangeEvent e) {
            SpinnerNumberModel m = (SpinnerNumberModel)e.getSource();
            if (a.getValue().equals(b.getValue()) && getNumber().intValue() < m.getNumber().intValue())
                setValue(m.getValue());
        }
        
    }  
    
    public static class ListModel extends AbstractSpinnerModel {
        
        /**
         * Position of the current value in list; setList and setValue keep it within the list's
         * bounds.
         */
        int index = 0;
        private List list;
        
        public ListModel(List<?> list) {
            setList(list);
        }
        
        public List<?> getList() { return list; }
        
        public void setList(List<?> newList) {
            // A null or empty list is rejected before any state changes. An event fires only when
            // the list object differs or the index was not already 0, so setting the same list
            // again at index 0 stays silent.
            if (newList == null || newList.size() == 0) {
                throw new IllegalArgumentException("The supplied list may not be null or have size 0.");
            } else {
                if (list != newList) {
                    list = newList;
                    index = 0;
                    fireStateChanged();
                } else if (index != 0) {
                    index = 0;
                    fireStateChanged();
                }
            }
        }

        @Override
		public Object getValue() {
            return list.get(index);
        }

        @Override
		public void setValue(Object val) {
            // indexOf uses equals and returns the first match, so with duplicate entries the index
            // lands on the earliest one; values not in the list throw.
            int i = list.indexOf(val);
            if (i == -1) {
                throw new IllegalArgumentException("The value was not in the list.");
            } else {
                index = i;
                fireStateChanged();
            }
        }

        @Override
		public Object getNextValue() {
            // Wraps around: with [a, b, c] at index 2 the next value is a, and at index 0 the
            // previous value is c. These methods only report the neighbour; the index moves only
            // when setValue is called.
            if (index < list.size() - 1)
                return list.get(index + 1);
            else
                return list.get(0);
        }

        @Override
		public Object getPreviousValue() {
            if (index > 0)
                return list.get(index - 1);
            else
                return list.get(list.size() - 1);
        }
        
    } 
}
