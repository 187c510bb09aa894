// Stand-in for the platform's user group view (implemented by UsersDAO.Group).
package com.daltetra.dip.dao;

public interface DkuGroup {
    String getName();

    DkuGroup deepCopy();
}
