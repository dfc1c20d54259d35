/*
 * Dialogs and a loader that tie the app's Podio integration state to the Podio SDK. The login
 * dialog authenticates with the typed email and password. Only on success does it store them, mark
 * Podio enabled, raise the integrations refresh flag and run the caller's action. The logout
 * dialog clears those values and the cached workspaces without sending any request.
 * loadAvailablePodioSpaces looks up each saved workspace by its url and caches the copy that comes
 * back.
 */
package com.lorbera.workflowtogo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorbera.workflowtogo.fragment.WorkflowToGoMenuFragment;
import com.lorbera.workflowtogo.model.Integration;
import com.lorbera.workflowtogo.model.Workspace;
import com.lorbera.workflowtogo.podio.PodioExtended;
import com.lorbera.workflowtogo.workflowtogo;
import com.podio.sdk.Request;
import com.podio.sdk.domain.Space;

import eu.newish.workflowtogo.R;

public class PodioUtils {

    /**
     * customAction may be null. It runs only after a successful login, never on cancel or on
     * error.
     */
    public static void showPodioCredentialsDialog(final Context context, String integrationName, final Runnable customAction) {

        View view = LayoutInflater.from(context)
                .inflate(R.layout.podio_credentials_dialog, null);

        final EditText email = (EditText) view.findViewById(R.id.podio_credentials_dialog_email);
        final EditText password = (EditText) view.findViewById(R.id.podio_credentials_dialog_password);

        new AlertDialog.Builder(context)
                .setTitle(integrationName)
                .setView(view)
                .setNegativeButton(R.string.podio_login_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.podio_login_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The fields are read when the request starts and again in the
                                // success listener, which runs after the dialog has been
                                // dismissed.
                                PodioExtended.client.authenticateWithUserCredentials(email.getText().toString(), password.getText().toString())
                                        .withResultListener(new Request.ResultListener<Void>() {

                                            @Override
                                            public boolean onRequestPerformed(Void response) {

                                                workflowtogo.setPodioEmail(email.getText().toString());
                                                workflowtogo.setPodioPassword(password.getText().toString());

                                                WorkflowToGoMenuFragment.REFRESH_INTEGRATIONS = true;

                                                Utils.setPodioEnabled(context, true);

                                                if (customAction != null) {
                                                    customAction.run();
                                                }
                                                return false;
                                            }
                                        })
                                        .withErrorListener(new Request.ErrorListener() {

                                            @Override
                                            public boolean onErrorOccured(Throwable e) {
                                                // A failed login shows a short toast and leaves the
                                                // stored credentials and the enabled flag unchanged.
                                                Toast.makeText(context, R.string.podio_login_error, Toast.LENGTH_SHORT).show();
                                                e.printStackTrace();
                                                return false;
                                            }
                                        });
                                // The dialog closes as soon as the request is started, before its
                                // outcome is known.
                                dialog.dismiss();
                            }
                        }).show();
    }


    public static void showPodioLogoutDialog(final Context context, String integrationName, final Runnable customAction) {
        View view = LayoutInflater.from(context).inflate(R.layout.podio_logout_dialog, null);
        new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(integrationName)
                .setPositiveButton(R.string.podio_logout_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Null values clear the stored credentials, and the cached
                                // workspaces are removed next, so no data from the old account
                                // remains in the cache.
                                workflowtogo.setPodioEmail(null);
                                workflowtogo.setPodioPassword(null);

                                Utils.removeWorkspacesFromCache();

                                Utils.setPodioEnabled(context, false);

                                WorkflowToGoMenuFragment.REFRESH_INTEGRATIONS = true;

                                if (customAction != null) {
                                    customAction.run();
                                }

                            }
                        })
                .setNegativeButton(R.string.podio_logout_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Starts one independent request per saved workspace, and an empty list sends nothing.
     * Responses can arrive in any order, and each one adds its own cache entry and raises the
     * refresh flag. A failed lookup adds nothing for that workspace.
     */
    public static void loadAvailablePodioSpaces(Integration podioIntegration) {
        for (final Workspace savedWorkspace : podioIntegration.workspaces) {
            PodioExtended.space.getSpace(savedWorkspace.url)
                    .withResultListener(new Request.ResultListener<Space>() {
                        @Override
                        public boolean onRequestPerformed(Space response) {
                            // The new Workspace holds only the id, name and url from the response.
                            // No other field of the saved workspace is carried over.
                            Workspace workspace = new Workspace();
                            workspace.id = response.getId();
                            workspace.name = response.getName();
                            workspace.url = response.getUrl();
                            Utils.addWorkspaceToCache(workspace);

                            WorkflowToGoMenuFragment.REFRESH_INTEGRATIONS = true;
                            return false;
                        }
                    }).withErrorListener(new Request.ErrorListener() {
                @Override
                public boolean onErrorOccured(Throwable error) {
                    // Do nothing.
                    return false;
                }
            });
        }
    }
}
