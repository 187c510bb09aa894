// Stand-in for the platform's users service interface (implemented by the program's UsersService).
package com.daltetra.dip.server.services;

import com.daltetra.dip.dao.DkuUser;

public interface DkuUsersService {
    /** Sends the welcome mail if the stored user's profile differs from the given former state */
    void sendWelcomeEmailWhenProfileChange(DkuUser oldUser);
}
