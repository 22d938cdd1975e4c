package com.pelnelio.uc.cli.internal.servlet;

import com.pelnelio.java.utils.log.Log;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains logic for handling json-only input in servlets.
 */
public abstract class JsonHttpServlet extends HttpServlet {
    /** Generated serial version UID */
    private static final long serialVersionUID = 1L;

    /**
     * Final so subclasses cannot skip the content-type and JSON checks; they implement the
     * three-argument overload instead.
     */
    @Override
    protected final void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String contentType = req.getContentType();
        // Substring match: "application/json; charset=utf-8" passes, while a missing header or
        // "text/plain" gets 400.
        if (contentType == null || !contentType.contains("json")) {
            // Because disallowed content type
            String msg = "Content was not specified json but instead " + contentType;
            Log.warning(msg);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
            return;
        }
        JSONObject json = null;
        try (InputStream is = req.getInputStream(); InputStreamReader isReader = new InputStreamReader(is, StandardCharsets.UTF_8); BufferedReader reader = new BufferedReader(isReader)) {

            // Line breaks become spaces, which JSON treats as whitespace. An empty body or a
            // top-level array fails to parse and gets 400.
            String payload = reader.lines().collect(Collectors.joining(" "));
            json = new JSONObject(payload);
            // The handler runs inside the try, so a JSONException it throws is also answered with
            // 400.
            doPost(req, resp, json);
        } catch (JSONException e) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid or missing JSON in request: " + e.getMessage());
        }
    }

    /**
     * Adaptor for doPost that is certain its been handed a valid json.
     * 
     * @param req Request
     * @param resp Response
     * @param json Cleaned json
     * @throws ServletException
     * @throws IOException
     */
    protected abstract void doPost(HttpServletRequest req, HttpServletResponse resp, JSONObject json) throws ServletException,
            IOException;
}
