/*
 * Adds answer options and a stored answer to a question step; the answered flag is driven by the
 * answer text rather than set directly.
 */
package com.ralvirex.driverapp.data;

import java.util.List;

public class AutoApproveQuestionDescriptor extends AutoApproveDescriptor {
    
    private String[] options;
    private String acceptedAnswer = "";
    
    public AutoApproveQuestionDescriptor(String desc, String[] options, boolean isFinishFragment) {
        super(Type.QUESTION, desc, false, isFinishFragment);
        this.options = options;
    }
    
    public AutoApproveQuestionDescriptor(String desc, List<String> options, boolean isFinishFragment) {
        this(desc, options.toArray(new String[0]), isFinishFragment);
    }
    
    /**
     * Ignores outside calls so that the answered flag changes only through setAnswer.
     */
    @Override
    public void setIsAnswered(Boolean isAnswered) {
    }
    
    public String[] getOptions() {
        return this.options;
    }
    
    public String getAnswer() {
        return this.acceptedAnswer;
    }
    
    /**
     * A blank answer such as "  " trims to empty and marks the question unanswered; any other text
     * marks it answered.
     */
    public void setAnswer(String answer) {
        this.acceptedAnswer = answer;
        super.setIsAnswered(!answer.trim().isEmpty());
    }
    
}
