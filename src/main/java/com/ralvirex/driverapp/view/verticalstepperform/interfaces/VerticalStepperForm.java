package com.ralvirex.driverapp.view.verticalstepperform.interfaces;

import android.view.View;

/**
 * Interface defining what communication must exist between the Vertical Stepper Form Layout and
 * the Activity that instantiates it.
 */
public interface VerticalStepperForm {
    /**
     * Method called by the Step Layout View to retrieve its child View Content, which in this case
     * is the View which is passed back as the return.
     * @param stepNumber The step position or index on which the step layout is being created.
     * @return A View object of the content thats gets added to the Container Layout of the Step.
     */
    View createStepContentView(int stepNumber);

    /**
     * Method called whenever a step is opening. This can be used to re-enable fields, or conduct
     * other operations every time a step opens.
     * @param stepNumber The number or index of the step being opened.
     */
    void onStepOpening(int stepNumber);

    /**
     * Method called as a trigger from one of the steps. Should be used to send all data to the
     * required sources.
     */
    void sendData();
}
