package spark.android.ui;

import android.view.View;

/**
 * This interface is designed to be implemented by classes that create native widgets for a content handler.
 */
public interface WidgetInterface {

    View create(AbstractContentHandler contentHandler, AbstractList featureList) throws Exception;

    void connect(AbstractContentHandler contentHandler);

    void resume(AbstractContentHandler contentHandler);

    void pause(AbstractContentHandler contentHandler);

    void update(AbstractContentHandler contentHandler);

    void destroy(AbstractContentHandler contentHandler);
}
