/*
 * Describes one step of an auto-approve flow as a question, photo or signature, created through
 * static factories. The question factories return the AutoApproveQuestionDescriptor subclass,
 * while the photo and signature factories build this base type directly. Besides its fixed type,
 * description, optional flag and finish-fragment flag, each descriptor carries shown and answered
 * state that callers set as the flow runs.
 */
package com.ralvirex.driverapp.data;

import java.util.List;

public class AutoApproveDescriptor {
    
    private String desc;
    /**
     * Boxed so it starts as null, which lets isAnswered tell a step that was never marked apart
     * from one marked false.
     */
    private Boolean isAnswered;
    private Type type;
    private boolean isOptional;
    private boolean isShown;
    private boolean isFinishFragment;
    
    public enum Type {
        QUESTION,
        PHOTO,
        SIGNATURE
    }
    
    /**
     * Question descriptors are never optional: the subclass constructor always passes false for
     * isOptional.
     */
    public static AutoApproveQuestionDescriptor newQuestionInstance(String desc, String[] options, boolean isFinishFragment) {
        return new AutoApproveQuestionDescriptor(desc, options, isFinishFragment);
    }
    
    public static AutoApproveQuestionDescriptor newQuestionInstance(String desc, List<String> options, boolean isFinishFragment) {
        return new AutoApproveQuestionDescriptor(desc, options, isFinishFragment);
    }
    
    public static AutoApproveDescriptor newPhotoInstance(String desc, boolean isOptional, boolean isFinishFragment) {
        return new AutoApproveDescriptor(Type.PHOTO, desc, isOptional, isFinishFragment);
    }
    
    public static AutoApproveDescriptor newSignatureInstance(String desc, boolean isOptional, boolean isFinishFragment) {
        return new AutoApproveDescriptor(Type.SIGNATURE, desc, isOptional, isFinishFragment);
    }
    
    public AutoApproveDescriptor(Type type, String desc, boolean isOptional, boolean isFinishFragment) {
        this.type = type;
        this.desc = desc;
        this.isOptional = isOptional;
        this.isFinishFragment = isFinishFragment;
    }
    
    public Type getType() {
        return this.type;
    }
    
    public String getDescription() {
        return this.desc;
    }
    
    public boolean isOptional() {
        return this.isOptional;
    }
    
    public boolean isFinishingFragment() {
        return this.isFinishFragment;
    }
    
    /**
     * Stores the value as given, including null; the question subclass replaces this with a no-op.
     */
    public void setIsAnswered(Boolean isAnswered) {
        this.isAnswered = isAnswered;
    }
    
    public void setIsShown(boolean isShown) {
        this.isShown = isShown;
    }
    
    public boolean isShown() {
        return this.isShown;
    }
    
    public Boolean isAnswered() {
        return this.isAnswered;
    }
    
}
