Session <%= session.getId() %>
