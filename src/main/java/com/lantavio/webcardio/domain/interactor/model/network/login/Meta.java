/*
 * An empty class with no fields or methods, so it carries no data.
 */
package com.lantavio.webcardio.domain.interactor.model.network.login;

public class Meta {
}
