/*
 * Converts JSON strings into the app's model objects with Gson, using one static method per target
 * type. Single objects are parsed with the class literal, and lists with a TypeToken. Every method
 * has the same shape: it creates a fresh Gson and returns null for null input, for a JSON null
 * result, or for any exception thrown while parsing, after printing the stack trace. Nothing is
 * shared between calls, so the methods can be called in any order and from any thread.
 */
package com.lorbera.workflowtogo.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorbera.workflowtogo.model.Beacon;
import com.lorbera.workflowtogo.model.Integration;
import com.lorbera.workflowtogo.model.LogEntry;
import com.lorbera.workflowtogo.model.LogEntryData;
import com.lorbera.workflowtogo.model.LogEntryDataBeacon;
import com.lorbera.workflowtogo.model.LogEntryDataScanned;
import com.lorbera.workflowtogo.model.LogEntryResponse;
import com.lorbera.workflowtogo.model.LogEntryUpdateElement;
import com.lorbera.workflowtogo.model.Organization;
import com.lorbera.workflowtogo.model.RequestQueueElement;
import com.lorbera.workflowtogo.model.Role;
import com.lorbera.workflowtogo.model.Tag;
import com.lorbera.workflowtogo.model.Togo;
import com.lorbera.workflowtogo.model.TogoResponse;
import com.lorbera.workflowtogo.model.Workspace;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ResponseParser {

    /**
     * Expects a top-level JSON array of organization objects. A top-level object or malformed text
     * makes Gson throw, which ends in a null return rather than an exception reaching the caller.
     */
    public static ArrayList<Organization> parseOrganizationResponse(String response) {
        Gson gson = new Gson();
        try {
            // The anonymous TypeToken subclass keeps the element type that erasure would drop from
            // List<Organization>, so Gson builds Organization instances instead of generic maps.
            Type mType = new TypeToken<List<Organization>>() {
            }.getType();
            if (response != null) {
                List<Organization> organizations = gson.fromJson(response, mType);
                if (organizations != null) {
                    // Gson fills a List-typed target with an ArrayList by default, which is what
                    // lets this cast succeed.
                    return (ArrayList<Organization>) organizations;
                }
            }
        } catch (Exception e) {
            // Failures are only printed to standard error here; they are neither rethrown nor
            // reported to the caller in any other way.
            e.printStackTrace();
        }

        // Reached for null input, for the JSON literal null, and after a caught failure. Callers
        // cannot tell these apart, so each must treat null as no usable data.
        return null;
    }

    public static ArrayList<Role> parseRoleResponse(String response) {
        Gson gson = new Gson();
        try {
            Type mType = new TypeToken<List<Role>>() {
            }.getType();
            if (response != null) {
                // Assigning straight to ArrayList works because Gson's default instance for a List
                // type is an ArrayList.
                ArrayList<Role> roles = gson.fromJson(response, mType);
                if (roles != null) {
                    return roles;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses one JSON object into a Tag. Fields absent from the JSON keep their Java defaults, and
     * unknown JSON fields are ignored.
     */
    public static Tag parseTagResponse(String response) {
        Gson gson = new Gson();
        try {
            if (response != null) {
                Tag tag = gson.fromJson(response, Tag.class);
                if (tag != null) {
                    return tag;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static TogoResponse parseTogoResponse(String response) {
        Gson gson = new Gson();
        try {
            if (response != null) {
                TogoResponse tog = gson.fromJson(response, TogoResponse.class);
                if (tog != null) {
                    return tog;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static ArrayList<Togo> parseTogosList(String response) {
        Gson gson = new Gson();
        try {
            // Here the token names ArrayList directly, so Gson constructs that class and no cast
            // is needed.
            Type mType = new TypeToken<ArrayList<Togo>>() {
            }.getType();
            if (response != null) {
                // An empty JSON array yields an empty list, not null, so callers can tell "no
                // togos" from a failed parse.
                ArrayList<Togo> togos = gson.fromJson(response, mType);
                if (togos != null) {
                    return togos;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static ArrayList<Beacon> parseBeaconsList(String response) {
        Gson gson = new Gson();
        try {
            Type mType = new TypeToken<ArrayList<Beacon>>() {
            }.getType();
            if (response != null) {
                ArrayList<Beacon> beacons = gson.fromJson(response, mType);
                if (beacons != null) {
                    return beacons;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static ArrayList<LogEntry> parseEntriesList(String response) {
        Gson gson = new Gson();
        try {
            Type mType = new TypeToken<ArrayList<LogEntry>>() {
            }.getType();
            if (response != null) {
                ArrayList<LogEntry> entries = gson.fromJson(response, mType);
                if (entries != null) {
                    return entries;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static LogEntryResponse parseLogEntryResponse(String response) {
        Gson gson = new Gson();
        try {
            if (response != null) {
                LogEntryResponse logEntryResponse = gson.fromJson(response, LogEntryResponse.class);
                if (logEntryResponse != null) {
                    return logEntryResponse;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The three log entry data parsers differ only in their target class. Nothing here inspects
     * the JSON to choose one, so the caller must already know which shape the string holds.
     */
    public static LogEntryData parseLogEntryData(String response) {
        Gson gson = new Gson();
        try {
            if (response != null) {
                LogEntryData entryData = gson.fromJson(response, LogEntryData.class);
                if (entryData != null) {
                    return entryData;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static LogEntryDataScanned parseLogEntryDataScanned(String response) {
        Gson gson = new Gson();
        try {
            if (response != null) {
                LogEntryDataScanned scannedData = gson.fromJson(response, LogEntryDataScanned.class);
                if (scannedData != null) {
                    return scannedData;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static LogEntryDataBeacon parseLogEntryDataBeacon(String response) {
        Gson gson = new Gson();
        try {
            if (response != null) {
                LogEntryDataBeacon beaconData = gson.fromJson(response, LogEntryDataBeacon.class);
                if (beaconData != null) {
                    return beaconData;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static ArrayList<LogEntryUpdateElement> parseLogEntryUpdateElements(String response) {
        Gson gson = new Gson();
        try {
            Type mType = new TypeToken<ArrayList<LogEntryUpdateElement>>() {
            }.getType();
            if (response != null) {
                ArrayList<LogEntryUpdateElement> entries = gson.fromJson(response, mType);
                if (entries != null) {
                    return entries;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static ArrayList<Integration> parseIntegrationsList(String response) {
        Gson gson = new Gson();
        try {
            Type mType = new TypeToken<List<Integration>>() {
            }.getType();
            if (response != null) {
                List<Integration> integrations = gson.fromJson(response, mType);
                if (integrations != null) {
                    // Uses the same List-then-cast pattern as the organization parser and depends
                    // on the same Gson default.
                    return (ArrayList<Integration>) integrations;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static ArrayList<Workspace> parseWorkspacesList(String response) {
        Gson gson = new Gson();
        try {
            Type mType = new TypeToken<List<Workspace>>() {
            }.getType();
            if (response != null) {
                List<Workspace> workspaces = gson.fromJson(response, mType);
                if (workspaces != null) {
                    return (ArrayList<Workspace>) workspaces;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses a stored or received array of queued requests. A failure here returns null, not an
     * empty queue.
     */
    public static ArrayList<RequestQueueElement> parseRequestQueueList(String response) {
        Gson gson = new Gson();
        try {
            Type mType = new TypeToken<List<RequestQueueElement>>() {
            }.getType();
            if (response != null) {
                List<RequestQueueElement> queue = gson.fromJson(response, mType);
                if (queue != null) {
                    return (ArrayList<RequestQueueElement>) queue;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
