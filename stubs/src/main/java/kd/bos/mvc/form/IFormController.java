// Stand-in for the platform's form controller, the service a view hands out for its page.
package kd.bos.mvc.form;

public interface IFormController {

    /** Attaches the view's listeners before the view is worked on outside its request. */
    void registerListener();
}
